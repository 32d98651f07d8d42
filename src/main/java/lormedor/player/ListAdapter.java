/*
 * Builds the rows of a list from maps of menu-item data, read by resource-string keys. List type
 * 15 marks a station row and gets the station layout, with a simpler variant on SDK levels 1 to 3.
 * Any other type gets the folder layout. getView reuses a recycled row only when its structure
 * matches the layout it needs. It then finds the text views by id and fills them from the map at
 * that position. Positions at or past the end of the list get a placeholder "Loading..." row
 * instead.
 */
package lormedor.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ListAdapter extends BaseAdapter{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ArrayList<Map<String, Object>> mArrayList = null;
	
	// 15: station list type
	int mnCurrGroupListType = 15;
	
	private boolean mbLowerSDKVersionForLayout =false;
	
	public ListAdapter(Context context, final ArrayList<Map<String, Object>> arrayList) {
		mContext = context;
		mArrayList = arrayList;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // Build.VERSION.SDK is the API level as a string, so levels "1" to "3" pick the
	    // lower-version station layout. Every other level uses the normal one.
	    if (Build.VERSION.SDK.equals("1") || Build.VERSION.SDK.equals("2") || Build.VERSION.SDK.equals("3")){	        //* SDK Version 1.5
	    	mbLowerSDKVersionForLayout = true;
		}else{ //* SDK Version 1.6
			mbLowerSDKVersionForLayout = false;
		}
	}
	
	/**
	 * The value is only read in getView, where 3 changes how folder titles are styled. A change
	 * shows on the next rows drawn.
	 */
	public void setCurrGroupListType(int nCurrGroupListType){
		mnCurrGroupListType = nCurrGroupListType;
	}
	
	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		// Positions out of range return null instead of throwing.
		if( 0<= position && mArrayList.size()>position )
			return mArrayList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The result stays -1 when the position is out of range or the map has no id entry.
		// Otherwise it is the hash code of the stored id, which for an Integer is its own value.
		long ldId = -1;
		
		if( 0<= position && mArrayList.size()>position ){
			Map<String, Object> map = mArrayList.get(position);
			Object obj = map.get(mContext.getString(R.string.key_menuitem_id));
			if( null != obj ){
				ldId = obj.hashCode();
			}
		}
		
		return ldId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean bLoading = false;
		// 15: station list type
		int nListType = 15;
		RelativeLayout ListItem = null;
		int nLayoutId = -1;
		TextView tvName = null, tvLocandGenre = null, tvSamplerate = null, tvWidgetNo = null;
		
		// Positions at or past the end become a loading row. nListType stays 15 for these, so they
		// use the station layout.
		if( mArrayList.size() <= position ){
			bLoading = true;
		}else{
			Map<String, Object> map = mArrayList.get(position);
			Object obj = map.get(mContext.getString(R.string.key_menuitem_listtype));
			// The list type is read through hashCode, which for an Integer gives the int itself.
			nListType = obj.hashCode();
		}
		
		if (nListType == 15){
			if( mbLowerSDKVersionForLayout ){
	        	nLayoutId = R.layout.listitem_station_lower_version;
			}else{
				nLayoutId = R.layout.listitem_station;
			}
		}else{
			nLayoutId = R.layout.listitem_folder;
		}
		
		if( null == convertView ){
			ListItem = (RelativeLayout)mInflater.inflate( nLayoutId, parent, false );
		}else{
			ListItem = (RelativeLayout)convertView;
			//* inflate a new item unless the recycled one already matches the needed layout
			if( !bLoading ){
				// The child at index 1 tells the two layouts apart: a TextView means a folder row
				// and a LinearLayout means a station row. For example, a recycled station row
				// asked to show a folder is replaced by a freshly inflated folder row. Loading
				// rows skip this check and reuse whatever view they get.
				if( !( ListItem.getChildAt(1) instanceof TextView && nLayoutId == R.layout.listitem_folder ) &&
						!( (ListItem.getChildAt(1) instanceof LinearLayout) && nLayoutId != R.layout.listitem_folder ) ){
					ListItem = (RelativeLayout)mInflater.inflate( nLayoutId, parent, false );
				}
			}
		}
		
		// Views are looked up by id down to three levels of nesting, so the same code fills either
		// layout. A view the layout lacks stays null, and the null checks below skip it.
		int nRLChildCount = ListItem.getChildCount();
		for( int i=0; i<nRLChildCount; i++ ){
			View child_view = ListItem.getChildAt(i);
			switch( child_view.getId() ){
			case R.id.TVName:
				tvName = (TextView)child_view;
				break;
			case R.id.TVSamplerate:
				tvSamplerate = (TextView)child_view;
				break;
			case R.id.LinearLayout:
				LinearLayout ll = (LinearLayout)child_view;
				int nLLChildCount = ll.getChildCount();
				for( int j=0; j<nLLChildCount; j++ ){
					child_view = ll.getChildAt(j);
					switch( child_view.getId() ){
					case R.id.TVName:
						tvName = (TextView)child_view;
						break;
					case R.id.TVLocandGenre:
						tvLocandGenre = (TextView)child_view;
						break;
					case R.id.RLSecond:
						RelativeLayout rl = (RelativeLayout)child_view;
						int nRLChildCount2 = rl.getChildCount();
						for( int k=0; k<nRLChildCount2; k++ ){
							child_view = rl.getChildAt(k);
							switch( child_view.getId() ){
							case R.id.TVLocandGenre:
								tvLocandGenre = (TextView)child_view;
								break;
							case R.id.TVWidgetNo:
								tvWidgetNo = (TextView)child_view;
								break;
							default:
								break;
							}
						}
						break;	
					default:
						break;
					}
				}
				break;	
			default:
				break;
			}
		}
		
		if( !bLoading ){
			String sLocAndGenre = null;
			if (nListType == 15){
				Map<String, Object> map = mArrayList.get(position);
				Object obj = map.get(mContext.getString(R.string.key_menuitem_samplerate));
				int nSampleRate = 0;
				if (obj != null) nSampleRate = obj.hashCode();
				sLocAndGenre = (String) map.get(mContext.getString(R.string.key_menuitem_locandgenre));

				if( tvSamplerate != null ){
					// Integer division turns 128000 into "128K". Any rate below 1000, including a
					// missing one, shows as "K" alone.
					int nSampleRateInKps = nSampleRate/1000;
					String sSampleRateInKps;
					if( 0 == nSampleRateInKps ) sSampleRateInKps = "K";
					else sSampleRateInKps = String.valueOf( nSampleRateInKps ) + "K";
					tvSamplerate.setText( sSampleRateInKps );
					// Data rows clear the tag that placeholder rows set to the adapter, so a
					// recycled view no longer looks like a placeholder.
					tvSamplerate.setTag(null);
				}
				
				if( null != tvWidgetNo ){
					obj = mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_widget_no));
					// The widget number shows only when it is positive. A missing or zero value
					// sets the view to GONE, so a recycled row does not keep an old number.
					if( null != obj && obj.hashCode() > 0 ){
						tvWidgetNo.setVisibility( View.VISIBLE );
						tvWidgetNo.setText( String.valueOf(obj.hashCode()) );
					}else{
						tvWidgetNo.setVisibility( View.GONE );
					}
				}
				
				if( tvLocandGenre != null ){
					tvLocandGenre.setText( sLocAndGenre );
					tvLocandGenre.setTag(null);
				}
			}
		
			if( null != tvName ){
				tvName.setText( (String)mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_title)) );
				tvName.setTag(null);
				
				Object obj = mArrayList.get(position).get(mContext.getString(R.string.key_menuitem_color));
				int nGenAndCounTop = 0;
				if (obj != null) nGenAndCounTop = obj.hashCode();

				int nColorStateListId = 0;
				// Group list
				if( nListType != 15 ) {
					Typeface orgTf = tvName.getTypeface();
					if( null == orgTf )
						orgTf = Typeface.DEFAULT;
					int oldTextStyle = orgTf.getStyle();
					// -1 means the typeface already has the wanted style, so setTypeface is
					// skipped.
					int style = -1;
					// Only when the group list type is 3 do list types 5 and 6 get the ex_title
					// color and bold text. Every other folder row gets the plain title color and
					// normal style.
					if( 3 == mnCurrGroupListType ){
						if( nListType == 5 ||
								nListType == 6 ){
							nColorStateListId = R.color.custom_textcolor_list_folder_ex_title;
							style = Typeface.BOLD==oldTextStyle ? -1 : Typeface.BOLD;
						}else{
							nColorStateListId = R.color.custom_textcolor_list_folder_title;
							style = Typeface.NORMAL==oldTextStyle ? -1 : Typeface.NORMAL;
						}
					}else{
						nColorStateListId = R.color.custom_textcolor_list_folder_title;
						style = Typeface.NORMAL==oldTextStyle ? -1 : Typeface.NORMAL;
					}
					if( -1 != style )
						tvName.setTypeface( orgTf, style );
				// List-station
				}else{
					// A positive value under the color key picks the top-station title color.
					if( nGenAndCounTop > 0 ){
						nColorStateListId = R.color.custom_textcolor_list_station_top_title;
					}else{
						nColorStateListId = R.color.custom_textcolor_list_station_title;
					}
				}
				if ( nColorStateListId != 0 ){
					try {
						// The color list is parsed from its XML resource on each call, and the
						// parser is closed before the color is applied. If anything throws, the
						// name keeps its current color.
						XmlResourceParser xpp = mContext.getResources().getXml(nColorStateListId);
						ColorStateList cl = ColorStateList.createFromXml(mContext.getResources(), xpp);
						xpp.close();
						tvName.setTextColor(cl);
					} catch(Exception e) {
					}
				}
			}
		}else{
			// A placeholder row blanks the station fields and hides the widget number. Tags set to
			// the adapter mark these views as belonging to a loading row.
			if (nListType == 15){
				if( null != tvWidgetNo ){
					tvWidgetNo.setVisibility( View.GONE );
				}
				if( null != tvSamplerate ){
					tvSamplerate.setText( "" );
					tvSamplerate.setTag(this);
				}
				if( null != tvLocandGenre ){
					tvLocandGenre.setText( "" );
					tvLocandGenre.setTag(this);
				}
			}
			if( null != tvName ){
				tvName.setText( "Loading..." );
				tvName.setTag(this);
			}
		}
		
		return ListItem;
	}
	
}
