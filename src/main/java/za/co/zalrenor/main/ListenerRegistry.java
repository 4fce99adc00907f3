/*
 * Holds a private map from names to lists of RenderFlag entries.
 */
package za.co.zalrenor.main;

import java.util.ArrayList;
import java.util.HashMap;

public class ListenerRegistry {
	private HashMap<String, ArrayList<RenderFlag>> listenersByName = new HashMap<>();
}
