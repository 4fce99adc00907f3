package za.co.zalrenor.model;

/**
 * Value object containing information needed to identify a
 * specific menu item option
 */
public class MenuItemOptionIdentifier {

	private int idMenuItemOption = 0;

	public MenuItemOptionIdentifier(int idMenuItemOption) {
		this.idMenuItemOption = idMenuItemOption;
	}

	public int getidMenuItemOption() {
		return idMenuItemOption;
	}

	public void setidMenuItemOption(int idMenuItemOption) {
		this.idMenuItemOption = idMenuItemOption;
	}

}
