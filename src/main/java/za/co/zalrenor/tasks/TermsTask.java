/*
 * Turns the terms and conditions XML held in the app model into TextViews for a RelativeLayout,
 * then hands them to the terms fragment on the UI thread. parseSections walks start tags with a
 * pull parser: each l element becomes a numbering label such as 1, 1.2 or 1.2.3 by its depth, and
 * any other element is read by readParagraph into text with bold and link spans. Views are placed
 * with BELOW and RIGHT_OF rules on ids from ViewUtil.generateId.
 */
package za.co.zalrenor.tasks;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Xml;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appetite.conclude.co.za.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import za.co.zalrenor.fragment.TermsAndConditionsFragment;
import za.co.zalrenor.text.PressableSpan;
import za.co.zalrenor.text.SpanTouchMovementMethod;
import za.co.zalrenor.util.ViewUtil;

public class TermsTask extends BackgroundTask{

	private static final String defaultTag = null;
	/**
	 * Static, so it is shared by every instance; parseSections resets it to zero before each
	 * parse.
	 */
	private static int depth;

	private int linkColor;
	private int linkPressedColor;
	/**
	 * Set by readParagraph on an a element and read once that paragraph's view exists, giving the
	 * view the touch handling its link span needs.
	 */
	private boolean linkPending = false;
	private List<TextView> textViews;

	@Override
	protected void doInBackground() {
		linkColor = app.getResources().getColor(R.color.blue_link);
		linkPressedColor = app.getResources().getColor(R.color.blue_link_pressed);
		String xml = app.model.legal.getTermsAndConditions().getXml();
		if(xml!=null){
			textViews = parseTerms(xml);
		}else{
			// Null XML, like a parse failure in parseTerms, leaves textViews null, and
			// onPostExecute then leaves the fragment alone.
			textViews = null;
		}
	}

	@Override
	protected  void onPostExecute(){
		if(textViews!=null){
			TermsAndConditionsFragment fragment = (TermsAndConditionsFragment) app.getFragment(TermsAndConditionsFragment.class);
			fragment.setTermsViews(textViews);
		}
	}

	private List<TextView> parseTerms(String xml){
		InputStream inputStream = null;
		List<TextView> textViews = null;
		try{
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			textViews = parseSections(parser);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return textViews;
	}

	private List parseSections(XmlPullParser parser) throws IOException, XmlPullParserException {
		return parseSections(parser, new ArrayList<TextView>());
	}

	private List parseSections(XmlPullParser parser, List<TextView> textViews) throws IOException, XmlPullParserException {
		boolean first = true, root = true;
		int sectionCount=0, sectionCount2=0, sectionCount3=0, sectionId = 0, rootId=0, sectionCount1 = 0, count = 0;
		// Id of the latest label at each depth, so a paragraph can sit to the right of the label
		// one level up.
		int[] ids = new int[10];
		int paddingRight = (int) app.getResources().getDimension(R.dimen.numbering_padding_right);
		int paddingTop = (int) app.getResources().getDimension(R.dimen.numbering_line_spacing);

		depth = 0;
		// nextTag stops on the root start tag; the loop's first next moves past it, so direct
		// children of the root count as depth 1.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			int event = parser.getEventType();
			if(event == XmlPullParser.START_TAG){
				depth++;	
			}else if(event == XmlPullParser.END_TAG){
				depth--;
			}
			if(parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			int id = ViewUtil.generateId();
			if(depth==1){
				rootId = id;
				sectionCount = 0;
				sectionCount2=0;
				root = true;
			}else if(depth==2){
				sectionCount3=0;
			}
			// first stays true for the first two start tags, since count is tested before it is
			// raised; those two get no BELOW rule and only right padding.
			if(first && count > 1){
				first = false;
			}
			// Likewise root holds for the first two start tags under each depth-1 element; they
			// get extra top padding, and a paragraph among them the heading layout.
			if(root && sectionCount>1){
				root = false;
			}
			count++;
			sectionCount++;
			String name = parser.getName();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// sectionId changes only on paragraphs, so a label and the paragraph after it sit
			// below the same earlier paragraph and share a row.
			if(!first){
				params.addRule(RelativeLayout.BELOW, sectionId);
			}
			
			CharSequence label = null;
			int layout;
			if(name.equals("l")){
				if(depth==1){
					sectionCount1++;
				}else if(depth==2){
					sectionCount2++;
				}else if(depth==3){
					sectionCount3++;
				}
				// E.g. an l at depth 1 holding two l at depth 2 gives 1, 1.1, 1.2; the next
				// depth-1 l resets the second counter and gives 2.
				StringBuilder builder = new StringBuilder(String.valueOf(sectionCount1));
				if(depth>1){
					builder.append(".");
					builder.append(sectionCount2);
				}
				if(depth>2){
					builder.append(".");
					builder.append(sectionCount3);
				}
				ids[depth] = id;
				label = builder.toString();
				layout = R.layout.textview_numbering_label;
				if(depth>1){
					// Nested labels sit right of their top-level label, indenting them by its
					// width.
					params.addRule(RelativeLayout.RIGHT_OF, rootId);
				}
			}else{
				params.addRule(RelativeLayout.RIGHT_OF, ids[depth-1]);
				label = readParagraph(parser);
				// readParagraph consumes the element's end tag, which the loop would otherwise
				// count, so depth is lowered here.
				depth--;
				if(root){
					sectionId = id;
					layout = R.layout.textview_numbering_heading;
				}else{
					sectionId = id;
					layout = R.layout.textview_numbering_paragraph;
				}
			}
			TextView textSection = (TextView) app.layoutInflater.inflate(layout, null);
			if(first){
				textSection.setPadding(0, 0, paddingRight, 0);
			}else if(root){
				textSection.setPadding(0, paddingTop*3, paddingRight, 0);
			}
			textSection.setText(label);
			textSection.setLayoutParams(params);
			textSection.setId(id);
			if(linkPending){
				textSection.setMovementMethod(SpanTouchMovementMethod.getInstance());
				linkPending = false;
			}
			textViews.add(textSection);
		}
		return textViews;
	}

	private CharSequence readParagraph(XmlPullParser parser) throws IOException, XmlPullParserException {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int start = 0;
		String linkUrl = "";
		// Reads until the closing p; other end tags only close b and a spans, and text is appended
		// as it comes.
		while(true){
			parser.next();
			int event = parser.getEventType();
			if(event == XmlPullParser.TEXT){
				builder.append(parser.getText());
			}else {
				String name = parser.getName();
				if(event == XmlPullParser.START_TAG){
					if(name.equals("b")){
						start = builder.length();
					}else if(name.equals("a")){
						linkPending = true;
						start = builder.length();
						linkUrl = parser.getAttributeValue(null, "href");
					}
				}else if(event == XmlPullParser.END_TAG){
					if(name.equals("p")){
						break;
					}else if(name.equals("b")){
						StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
						builder.setSpan(boldSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(name.equals("a")){
						// Copied into a final local so each span opens its own href rather than a
						// later one.
						final String url = linkUrl;
						PressableSpan clickable = new PressableSpan(linkColor, linkPressedColor) {
							@Override
							public void onClick(View widget) {
								Intent httpIntent = new Intent(Intent.ACTION_VIEW);
								httpIntent.setData(Uri.parse(url));
								app.startActivity(httpIntent);
							}
						};
						builder.setSpan(clickable, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}	     
		}
		return builder;
	}

}
