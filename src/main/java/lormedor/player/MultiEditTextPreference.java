/*
 * Edits two texts in one dialog preference and persists them as a single string, joined by a tab.
 * The dialog is built from a layout with two fields and a show-password checkbox. The fields are
 * filled from the stored texts and read back only when the dialog closes positively. The checkbox
 * switches the second field between plain and masked input and saves its own flag to the app's
 * preferences at once. Dependents are disabled while either text is empty.
 */
package lormedor.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class MultiEditTextPreference extends DialogPreference {
	Context mContext = null;
	
    private EditText mEditText = null;
    private String mText = null;
    private EditText mETTwo = null;
    private String mTextTwo = null;
    private CheckBox mCBShowPassword = null;
    private boolean mbShowPassword = false;
    
    public MultiEditTextPreference ( Context context, AttributeSet attrs ){
		this( context, attrs, android.R.attr.editTextPreferenceStyle );
	}
    
    public MultiEditTextPreference ( Context context ){
    	this( context,null );
    }
    
    public MultiEditTextPreference ( Context context, AttributeSet attrs, int defStyle ){
		super( context,attrs,defStyle );
		mContext = context;
		setDialogLayoutResource(R.layout.multi_edittext);
	}
    
	/**
	 * Sets only the in-memory text: nothing is persisted and dependents are not notified. Indexes
	 * other than 0 and 1 are ignored.
	 */
	public void setText (int nIndex, String text){
		switch( nIndex ){
		case 0:
			this.mText = text;
			break;
		case 1:
			this.mTextTwo = text;
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Persists the combined string and takes both texts from it. Dependents are notified only
	 * when the blocking state flips.
	 */
	public void setText (String text){
		final boolean wasBlocking = shouldDisableDependents();
		
		// A split limit of -1 keeps trailing empty fields, so "abc\t" gives a second text of ""
		// rather than null. A string with no tab leaves the second text null.
		String[] sTexts = text.split("\t", -1);
		this.mText = sTexts[0];
		this.mTextTwo = (sTexts.length > 1) ? sTexts[1] : null;
		persistString(text);
		
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
	        notifyDependencyChange (isBlocking);
	    }
	}
	
	public String getText (int nIndex){
		String retStr = null;
		switch( nIndex ){
		case 0:
			retStr  = this.mText;
			break;
		case 1:
			retStr = this.mTextTwo;
			break;	
		default:
			break;
		}
		
		return retStr;
	}
	
	public void setShowPassword( boolean bShow ){
		mbShowPassword = bShow;
	}
	
	@Override
    protected void onBindView ( View view ){
	    super.onBindView(view);
    }
	
	/**
	 * Adds the given field to the LLMediaU container, and only when the dialog layout has one.
	 */
	protected void onAddEditTextToDialogView ( View dialogView, EditText editText ){
		ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.LLMediaU);
		if (container != null) {
			container.addView(editText, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	protected View onCreateDialogView (){
		View vDialogView;
		vDialogView = super.onCreateDialogView();
		
		// Both fields are refilled from the stored texts each time the dialog is built.
		// mbShowPassword decides whether the second field starts plain or masked.
		mEditText = (EditText) vDialogView.findViewById(R.id.ETEmail);
		mEditText.setText(mText);
		
		mETTwo = (EditText) vDialogView.findViewById(R.id.ETPassword);
		if( mbShowPassword )	mETTwo.setInputType( InputType.TYPE_CLASS_TEXT );				
		else mETTwo.setInputType( InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD );
		mETTwo.setText(mTextTwo);
		
		mCBShowPassword = (CheckBox) vDialogView.findViewById(R.id.CBShowPassword);
		mCBShowPassword.setChecked( mbShowPassword );
		// The flag is committed under "mediau_show_pwd" as soon as the box changes, whether or not
		// the dialog is later confirmed.
		mCBShowPassword.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
		    	if( isChecked )	mETTwo.setInputType( InputType.TYPE_CLASS_TEXT );				
				else mETTwo.setInputType( InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD );
		    	mbShowPassword = isChecked;
		    	SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
		    	SharedPreferences.Editor editor = prefs.edit(); 
				editor.putBoolean( "mediau_show_pwd", isChecked );
				editor.commit();
		    }
		} );
		
		return vDialogView;
	}
	
	@Override
	protected void 	onDialogClosed	(boolean positiveResult){
     super.onDialogClosed(positiveResult);
     
     // Only a positive close saves anything. The two fields are joined with a tab, the change
     // listener may veto the value, and setText then persists it and updates dependents.
     if (positiveResult) {
     String editTextOne = mEditText.getText().toString();
     String editTextTwo = mETTwo.getText().toString();
     String value = editTextOne + "\t" + editTextTwo;     
     if (callChangeListener(value)) {
          setText(value);               
     	}
	}
	
	}
	
	@Override
	protected Object onGetDefaultValue (TypedArray a, int index){
	    return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue (boolean restoreValue, Object defaultValue){
		// The persisted string, or the default, holds both texts joined by a tab.
		String sValue = restoreValue ? getPersistedString(mText) : (String) defaultValue;
		// A null value leaves both texts null. This path neither persists nor notifies dependents.
		String[] sTexts = (sValue != null) ? sValue.split("\t", -1) : new String[] { null };
		setText(0, sTexts[0]);
		setText(1, (sTexts.length > 1) ? sTexts[1] : null);
	}
	
	@Override
	public boolean shouldDisableDependents (){
		return TextUtils.isEmpty(mText) || TextUtils.isEmpty(mTextTwo) || super.shouldDisableDependents();
	}

	/**
	 * Returns null before the dialog has first been built, and for indexes other than 0 and 1.
	 */
	public EditText getEditText ( int nIndex ){
		EditText retEditText = null;
		switch( nIndex ){
		case 0:
			retEditText = this.mEditText;
			break;
		case 1:
			retEditText = this.mETTwo;
			break;	
		default:
			break;
		}
		return retEditText;
	}
}
