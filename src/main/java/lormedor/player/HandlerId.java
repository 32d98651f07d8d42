/*
 * Holds integer identifier constants, grouped in numeric blocks (0 to 4 and 40, 50 to 56, 100 to
 * 101, 200 to 201), with every value distinct.
 */
package lormedor.player;

public class HandlerId {
	public static final int MSG_UPDATE_PLAY_INFO	=	0;
	public static final int MSG_UPDATE_VOL_SEEKBAR	=	1;
	public static final int MSG_UPDATE_FAVORITE	=	2;
	public static final int MSG_LOAD_STATION_LOGO =	3;
	public static final int MSG_UPDATE_STATION_LOGO	=	4;
	/**
	 * A new constant must not reuse any value here, because nothing here separates one block from
	 * another.
	 */
	public static final int LIST_REFRESH	=	40;
	
	public static final int SHOW_RECOMMEND_STATION_DIALOG	=	100;
	public static final int RECOMMEND_STATION	=	101;
	
	public static final int GET_LOCANDGENRE_END	=	50;
	public static final int GET_MEDIA_U_LIST_SUCCESS	=	51;
	public static final int GET_MEDIA_U_LIST_FAIL	=	52;
	public static final int MY_MEDIA_U_SYNC_WIDGET_PRESETS	=	53;
	public static final int MY_MEDIA_U_SYNC_WIDGET_PRESETS_END	=	54;
	
	public static final int GET_MY_LOCATION_START	=	55;
	public static final int GET_MY_LOCATION_END	=	56;
	
	public static final int MSG_ADD_AD	=	200;
	public static final int MSG_RECEIVE_AD	=	201;
}
