/*
 * Gathers device, locale, package and manifest meta-data facts once in the constructor, keeps a
 * persistent 10-character user ID, and wraps default SharedPreferences access for the rest of the
 * app. Its UI actions (opening URLs, the photo-saved notice, the name dialog and the score upload)
 * are posted through one Handler, and network work runs on an AsyncTask. Photo saving and score
 * submission report progress through the public photo_state and send_state fields, which move to 2
 * while work runs and to 1 or -1 only after the user closes the resulting dialog, so callers poll
 * these fields. The stage and four score values passed to showNameDialog are held in fields until
 * the user confirms, when send() and then connect() use them.
 */
package jp.belnevan.powdergameviewer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SystemManager {

	/**
	 * Set to 2 when savePhoto starts; the final 1 or -1 is written from the dialog listener, not
	 * when the file write ends.
	 */
	public int photo_state = 0;	//0:none, 1:success, -1:false, 2:doing
	/**
	 * Reset to 0 by showNameDialog, 2 while the HTTP request runs, then 1 or -1 once the user
	 * dismisses the result dialog.
	 */
	public int send_state = 0;	//0:, 1:success, -1:false, 2:doing
	
	public final String country_code;
	public final String language_code;
	
	public final boolean lang_ja;
	
	public int app_num;
	public int app_ver;
	public String app_ver_str;
	
	public String uid;
	public String send_name;
	
	public final boolean kindle;
	public final String package_name;
	
	public final boolean digitalgene;
	public final boolean belnevan;
	
	/**
	 * Physical diagonal of the default display in inches, from pixel counts divided by the
	 * reported dpi on each axis.
	 */
	public final float inch;
	
	public final boolean amazon;
	/**
	 * Added to every stage number sent or used in a ranking URL: 0 when the WR_COMMON meta-data
	 * flag is true, otherwise 128, so stage 3 becomes 131.
	 */
	private final int send_stage_offset;
	
	private MainActivity activity;
	private Context context;
	private Handler handler;
	
	private EditText edtInput;
	/**
	 * Stage and score values saved by showNameDialog so send() can read them after the dialog
	 * callback fires.
	 */
	private int send_stage;
	private int send_v0, send_v1, send_v2, send_v3;
	
	public SystemManager(MainActivity activity_){
		activity = activity_;
		context = activity_.getApplicationContext();
		handler = new Handler();
		
		// Meta-data bundle kept beyond the first block because the UID step later reads UID_TYPE
		// from it.
		Bundle md;
		{//META DATA
			ApplicationInfo ai = null;
			try {
				ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {}
			md = ai.metaData;
			
			app_num = md.getInt("APP_ID");
			amazon = md.getBoolean("AMAZON");
			send_stage_offset = md.getBoolean("WR_COMMON")?0:128;
		}
		
		{//PACKAGE DATA
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo( context.getPackageName(), PackageManager.GET_META_DATA );
				app_ver = pi.versionCode;
				app_ver_str = pi.versionName;
			} catch (PackageManager.NameNotFoundException e1) {}
		}
		
		{//LOCALE DATA
			country_code = Locale.getDefault().getCountry();
			language_code = Locale.getDefault().getLanguage();
			lang_ja = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
		}
		
		{//KINDLE
			// Case-sensitive substring checks on product and model, so only the three spellings
			// listed are matched.
			kindle = (Build.PRODUCT.indexOf("Kindle")!=-1
					||Build.PRODUCT.indexOf("kindle")!=-1
					||Build.PRODUCT.indexOf("KINDLE")!=-1
					||Build.MODEL.indexOf("Kindle")!=-1
					||Build.MODEL.indexOf("kindle")!=-1
					||Build.MODEL.indexOf("KINDLE")!=-1);
		}
		
		{//GAME
			package_name = context.getPackageName();
			digitalgene = (package_name.indexOf("com.digitalgene")==0);
			// Prefix tests on the package name; both flags can be false, in which case the URL
			// builders return nothing useful and send() posts nothing.
			belnevan = (package_name.indexOf("jp.belnevan")==0 || package_name.indexOf("catshot.app")==0);
		}
		
		{//SCREEN INCH
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// For example 1080 px at 420 dpi is about 2.571 in and 1920 px at 420 dpi about 4.571
			// in, giving sqrt(6.61 + 20.90) ≈ 5.25 in.
			float diagonal_w = dm.widthPixels/dm.xdpi;
			float diagonal_h = dm.heightPixels/dm.ydpi;
			inch = (float) Math.sqrt( diagonal_w*diagonal_w + diagonal_h*diagonal_h );
		}
		
		// Must run before any send, since showNameDialog pre-fills its text box from send_name.
		load();
		
		{//UID
			boolean sys_uid_new = (md.getInt("UID_TYPE")==1);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// UID_TYPE 1 selects the checksum-validated format; any other value selects the looser
			// format check. Either returns the stored ID unchanged if it passes, or a fresh one.
			uid = (sys_uid_new)?CreateID( sp.getString("uid", "") ):CreateID2( sp.getString("uid", "") );
			// Writes back only when a new ID was generated; commit() is synchronous so the ID is
			// on disk before the constructor finishes.
			if( uid.equals(sp.getString("uid", "")) == false ){
				SharedPreferences.Editor e = sp.edit();
				e.putString( "uid", uid );
				e.commit();
			}
		}
		
		DebugLog.Log("APP_ID:" + app_num + " VER=" + app_ver_str + "(" + app_ver + ") " + country_code + "-" + language_code);
	}
	
	//__________________________________________SAVE INFO
	public int loadInt(String key,int def){
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key,def);
	}
	public long loadLong(String key,long def){
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key,def);
	}
	public float loadFloat(String key,float def){
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key,def);
	}
	public double loadDouble(String key,double def){
		// Doubles are stored as strings by saveDouble, so they are read back as a string and
		// parsed; the default is turned into a string first so the same parse path handles it.
		return Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(context).getString(key,String.valueOf(def)));
	}
	public boolean loadBool(String key,boolean def){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key,def);
	}
	public String loadString(String key,String def){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key,def);
	}
	public void saveInt(String key,int val){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putInt(key,val);
		// apply() writes asynchronously, unlike save(), which blocks on commit().
		e.apply();
	}
	public void saveLong(String key,long val){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putLong(key,val);
		e.apply();
	}
	public void saveFloat(String key,float val){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putFloat(key,val);
		e.apply();
	}
	public void saveDouble(String key,double val){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString(key,String.valueOf(val));
		e.apply();
	}
	public void saveBool(String key,boolean val){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putBoolean(key,val);
		e.apply();
	}
	public void saveString(String key,String val){
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString(key,val);
		e.apply();
	}
	private void load(){
		// Falls back to the literal "name" when nothing was saved yet.
		send_name = PreferenceManager.getDefaultSharedPreferences(context).getString("send_name","name");
	}
	public void save(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = sp.edit();
		e.putString( "send_name", send_name );
		e.commit();
	}

	//__________________________________________UID
	private String CreateID(String uid_){
		// 62-character alphabet; a character's index in it is the digit value used in both
		// checksums.
		final byte[] ENC    ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
		final int ENC_LEN = ENC.length;
		boolean create = false;
		// A valid ID is 8 payload characters followed by two check characters computed from them.
		if(uid_!=null && uid_.length()==10 ){ //チェック
			int sum0=0;
			int sum1=0;
			int j;
			byte[] uid_char = uid_.getBytes();
			for(int i=0; i<8; i++){
				// Linear search for the character's index; j reaching ENC_LEN means the character
				// is outside the alphabet and the ID is rejected.
				for( j=0; j<ENC_LEN && uid_char[i]!=ENC[j]; j++ );
				if(j<ENC_LEN){
					sum0 += j;
					// Adds the high and low three-bit groups of the index; since indexes are at
					// most 61, the mask on the high part never removes bits.
					sum1 += ((j>>3)&(8-1)) + (j&(8-1));
				} else {
					create = true;
					break;
				}
			}
			if( create==false ){
				// The first check digit s = sum0 % 62 also feeds its own bit groups into sum1,
				// then sum1 gets all of sum0. Example: "bbbbbbbb" gives sum0 = 8 and sum1 = 8; s =
				// 8 adds 1 + 0 giving 9, plus 8 gives 17, so the full ID is "bbbbbbbbir".
				sum1 += (((sum0%ENC_LEN)>>3)&(8-1)) + ((sum0%ENC_LEN)&(8-1));
				sum1 += sum0;
				// Both stored check characters must match the recomputed ones, or a new ID is
				// made.
				if( uid_char[8]!=ENC[sum0%ENC_LEN] || uid_char[9]!=ENC[sum1%ENC_LEN] ){
					create = true;
				}
			}
		} else {
			create = true;
		}
		
		if(create){//生成
			UUID uuid = UUID.randomUUID();
			long h64 = uuid.getMostSignificantBits();
			long l64 = uuid.getLeastSignificantBits();
			// Splits the 128 random UUID bits into eight 16-bit values, each later reduced modulo
			// the alphabet size to pick one payload character.
			int r16bit[] = {
				(int)( l64 & 0xFFFF ),
				(int)( (l64>>16) & 0xFFFF ),
				(int)( (l64>>32) & 0xFFFF ),
				(int)( (l64>>48) & 0xFFFF ),
				(int)( h64 & 0xFFFF ),
				(int)( (h64>>16) & 0xFFFF ),
				(int)( (h64>>32) & 0xFFFF ),
				(int)( (h64>>48) & 0xFFFF ),
			};
			byte[] enc = new byte[10];
			int sum0=0;
			int sum1=0;
			int r;
			for(int i=0; i<8; i++){
				r = r16bit[i] % ENC_LEN;
				sum0 += r;
				sum1 += ((r>>3)&(8-1)) + (r&(8-1));
				enc[i] = ENC[r];
			}
			// Same checksum arithmetic as the validation above, so a freshly generated ID always
			// passes that check on the next launch.
			sum1 += (((sum0%ENC_LEN)>>3)&(8-1)) + ((sum0%ENC_LEN)&(8-1));
			sum1 += sum0;
			enc[8] = ENC[sum0%ENC_LEN];
			enc[9] = ENC[sum1%ENC_LEN];
			uid_ = new String(enc);
		}
		return uid_;
	}
	
	private String CreateID2(String uid_){
		// The accepted set is the 62 generation characters plus '-' and '_', so stored IDs with
		// those two characters are kept even though this method never generates them.
		final byte[] ENC_CHK ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_".getBytes();
		final byte[] ENC_GEN ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".getBytes();
		final int ENC_CHK_LEN = ENC_CHK.length;
		final int ENC_GEN_LEN = ENC_GEN.length;
		boolean create = false;
		if(uid_!=null && uid_.length()==10 ){ //チェック
			int j;
			byte[] uid_char = uid_.getBytes();
			// Only membership in the 64-character set is checked here; the two trailing check
			// characters are not verified.
			for(int i=0; i<uid_.length(); i++){
				for( j=0; j<ENC_CHK_LEN && uid_char[i]!=ENC_CHK[j]; j++ );
				if(j>=ENC_CHK_LEN){
					create = true;
					break;
				}
			}
		} else {
			create = true;
		}
		
		// Generation is identical to CreateID, so IDs made here also carry valid check characters.
		if(create){//生成
			UUID uuid = UUID.randomUUID();
			long h64 = uuid.getMostSignificantBits();
			long l64 = uuid.getLeastSignificantBits();
			int r16bit[] = {
				(int)( l64 & 0xFFFF ),
				(int)( (l64>>16) & 0xFFFF ),
				(int)( (l64>>32) & 0xFFFF ),
				(int)( (l64>>48) & 0xFFFF ),
				(int)( h64 & 0xFFFF ),
				(int)( (h64>>16) & 0xFFFF ),
				(int)( (h64>>32) & 0xFFFF ),
				(int)( (h64>>48) & 0xFFFF ),
			};
			byte[] enc = new byte[10];
			int sum0=0;
			int sum1=0;
			int r;
			for(int i=0; i<8; i++){
				r = r16bit[i] % ENC_GEN_LEN;
				sum0 += r;
				sum1 += ((r>>3)&(8-1)) + (r&(8-1));
				enc[i] = ENC_GEN[r];
			}
			sum1 += (((sum0%ENC_GEN_LEN)>>3)&(8-1)) + ((sum0%ENC_GEN_LEN)&(8-1));
			sum1 += sum0;
			enc[8] = ENC_GEN[sum0%ENC_GEN_LEN];
			enc[9] = ENC_GEN[sum1%ENC_GEN_LEN];
			uid_ = new String(enc);
		}
		return uid_;
	}
	
	
	//__________________________________________EVENT
	public void web(){
		handler.post( new Runnable(){ public void run(){
			Intent i = null;
			// The URL carries the app number, a two-letter language and a store tag chosen by the
			// amazon flag.
			if(  digitalgene ){
				i = new Intent( Intent.ACTION_VIEW, Uri.parse( String.format("http://publisher-one.example/app.php?g=%d&lang=%s&p=%s", app_num, (lang_ja)?"ja":"en", (amazon)?"amazon":"google") ) );
			} else if( belnevan ){
				i = new Intent( Intent.ACTION_VIEW, Uri.parse( lang_ja ? "http://publisher-two.example/m/" : "http://publisher-two.example/en/m/" ) );
			}
			activity.startActivity(i);
		}} );
	}
	public void web2(final String url_str){
		handler.post( new Runnable(){ public void run(){
			Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( url_str ) );
			activity.startActivity(i);
		}} );
	}
	public void showReview(){
		handler.post( new Runnable(){ public void run(){
			final String appPackage = activity.getPackageName();
			// Store URI scheme chosen by the amazon flag, with the package name as the app
			// identifier.
			Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( (amazon) ? "amzn://apps/android?p=" + appPackage : "market://details?id=" + appPackage ) );
			activity.startActivity(i);
		}} );
	}
	public String getWebRankingURL(int stage){
		stage += send_stage_offset;
		// Milliseconds shifted right by 10 and masked to 24 bits, so the value changes about once
		// per 1.024 seconds and successive URLs differ.
		final int dummy = (int)(System.currentTimeMillis()>>10) & 0x00FFFFFF;
		// The digitalgene form zero-pads the app number into the page name (app 7 gives rank007);
		// the belnevan form joins uid, version code and country into one parameter; otherwise an
		// empty string is returned.
		return ( digitalgene )
			? String.format("http://publisher-one.example/r/rank%03d.php?g=%d&s=%d&u=%s&l=%d&t=1&n=%d&p=%s",
				app_num,
				app_num,
				stage,
				uid,
				(lang_ja)?1:0,
				dummy,
				(amazon)?"amazon":"google" )
			: ( (belnevan)
			? (lang_ja ? 
				"http://publisher-two.example/m/ranking.php?a=" + app_num + "&b=" + uid + app_ver + country_code + "&c=" + stage + "&d=0" :
				"http://publisher-two.example/en/m/ranking.php?a=" + app_num + "&b=" + uid + app_ver + country_code + "&c=" + stage + "&d=0"
				)
			: "");
	}
	
	//__________________________________________PHOTO
	public void savePhoto(ByteBuffer buf, int width, int height){
		photo_state = 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		// The buffer must hold width*height*4 bytes in ARGB_8888 order, read from its current
		// position.
		bitmap.copyPixelsFromBuffer(buf);
		
		boolean succeeded = false;
		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			// The MediaStore row is created before any data is written, so a failed write leaves
			// an empty entry that is removed below.
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			BufferedOutputStream os = null;
			try {
				os = new BufferedOutputStream(resolver.openOutputStream(uri));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				succeeded = true;
			} catch (IOException e) {
				succeeded = false;
			} finally {
				// An IOException from close() is caught by the outer handler and marks the save as
				// failed.
				if (os != null)
					os.close();
			}
		} catch (Exception e) {
			succeeded = false;
		}
		// Deletes the half-created image entry so a failed save leaves nothing in the gallery.
		if (!succeeded && uri != null)
			resolver.delete(uri, null, null);
		final String s = (succeeded) ?
				(lang_ja)?"写真を保存しました":"Succeeded." :
				(lang_ja)?"保存に失敗しました":"Failed." ;
		final int state_tmp = succeeded ? 1 : -1;
		
		// photo_state is left at 2 until the user presses OK, so the caller waits on the dialog
		// rather than on the file write.
		handler.post(new Runnable(){ public void run(){
			SimpleAlertDialog d = new SimpleAlertDialog();
			d.message = s;
			d.ok = "OK";
			d.listener = new SimpleAlertDialog.Listner() {
				@Override
				public void onEvent(int idx) {
					photo_state = state_tmp;
				}
			};
			d.show(activity.getSupportFragmentManager(), "photo");
		}});
	}
	
	//__________________________________________SEND
	public void showNameDialog(final int stage, final int v0, final int v1, final int v2, final int v3, final String msg){
		
		// Clears the previous result; the values are copied to fields because the dialog callback
		// runs later and send() reads them there.
		send_state = 0;
		this.send_stage = stage;
		this.send_v0 = v0;
		this.send_v1 = v1;
		this.send_v2 = v2;
		this.send_v3 = v3;
		
		handler.post( new Runnable(){ public void run(){
			
			edtInput = new EditText(context);
			edtInput.setInputType( InputType.TYPE_CLASS_TEXT );
			edtInput.setText( send_name, TextView.BufferType.NORMAL);
			edtInput.setHint( (lang_ja)?"名前をいれてください":"Your name here." );
			// Caps the typed name at 20 characters.
			InputFilter inputFilter = new InputFilter.LengthFilter(20);
			InputFilter[] _inputFilter = { inputFilter };
			edtInput.setFilters(_inputFilter);
			
			SimpleAlertDialog dialog = new SimpleAlertDialog();
			dialog.title = (lang_ja)?"ワールドランキング":"Leaderboard";
			dialog.message = msg;
			dialog.ok = (lang_ja)?"おくる":"Submit";
			dialog.cancel = (lang_ja)?"やめる":"Cancel";
			dialog.view = edtInput;
			dialog.listener = new SimpleAlertDialog.Listner() {
				@Override
				public void onEvent(int idx) {
					// Index 1 is the submit button; cancel does nothing, so send_state stays 0.
					if( idx==1 ){
						try {
							// An empty box is replaced with the same "name" default used by
							// load().
							if( edtInput.getText().toString().equals("") ) edtInput.setText("name");
							// Swaps comma, percent, tab and backslash for safer characters before
							// the name is stored; it is URL-encoded separately in send().
							// send_name is changed in memory only, not persisted here.
							send_name = new String(edtInput.getText().toString().getBytes("UTF-8")).replace(',','.').replace('%','/').replace('\t',' ').replace('\\','/');
						} catch (UnsupportedEncodingException e) {}
						send();
					}
				}
			};
			dialog.show(activity.getSupportFragmentManager(), "send");
		} } );
	}	
	private void send(){
		int stage = send_stage + send_stage_offset;
		
		// Random value 0 to 255 sent with the request and folded into the check value.
		int r = (int)(Math.random()*256);
		int c = 0;
		if( digitalgene ){
			// Weighted sum of app, stage and score fields; the two publishers differ only in the
			// constant 9 or 13. With neither flag set c stays 0 and no request is made.
			c = ( app_num*13 + 9 + stage*11 + send_v0 + send_v1*3 + send_v2*7 + send_v3*8 + r );
		} else if( belnevan ){
			c = ( app_num*13 + 13 + stage*11 + send_v0 + send_v1*3 + send_v2*7 + send_v3*8 + r );
		}
		
		// check value mixed from every submitted field
		c += (((1<<(c&0xF)) ^c)>>2) + app_num;
		c += (((1<<(c&0xF)) ^c)>>2) + stage;
		c += (((1<<(c&0xF)) ^c)>>2) + send_v0;
		c += (((1<<(c&0xF)) ^c)>>2) + send_v1;
		c += (((1<<(c&0xF)) ^c)>>2) + send_v2;
		c += (((1<<(c&0xF)) ^c)>>2) + send_v3;
		
		String encoded = null;
		try { encoded = URLEncoder.encode( send_name, "UTF-8" ); } catch (UnsupportedEncodingException e) {};
		
		if( digitalgene ){
			connect( "http://publisher-one.example/r/send_week.php"+"?a="+r
					+"&b="+c+"&c="+uid+"&d="+encoded+"&e="+app_num
					+"&f="+stage+"&g="+send_v0+"&h="+send_v1+"&i="+send_v2+"&j="+send_v3 );
		} else if( belnevan ){
			// Here the uid, version code and country are joined into one parameter, as in
			// getWebRankingURL.
			connect( "http://publisher-two.example/score/mobile_rank2.php?a="+app_num+"&b="+uid+app_ver+country_code+"&c="+encoded
					+"&d="+stage
					+"&e="+send_v0+"&f="+send_v1+"&g="+send_v2+"&h="+send_v3
					+"&i="+c+"&j="+r );
		}
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void connect( String url ){
		// Marks the request in progress before the background task starts.
		send_state = 2;
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){
			
			@Override
			protected String doInBackground(String... params){
				HttpClient httpclient = new DefaultHttpClient();
				String result = null;
				try{
					//接続
					HttpGet httpget = new HttpGet( params[0] );
					HttpResponse httpresponse = httpclient.execute(httpget);
					
					//結果受け取り
					if( httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
						result = EntityUtils.toString(httpresponse.getEntity());
					} else {
						throw new Exception("");
					}
				} catch(Exception e){
					result = null;
				}
				// Shuts down the client's connections whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
				return result;
			}
			
			
			@Override
			protected void onPostExecute( String result ) {
				// A null body means failure; any 200 response, even an empty one, counts as
				// success.
				final int send_state_tmp = (result==null) ? -1 : 1;
				handler.post( new Runnable(){ public void run(){
					if( send_state_tmp==1 ){
						SimpleAlertDialog d = new SimpleAlertDialog();
						d.title = (lang_ja)?"おくりました":"Submitted";
						d.message = (lang_ja)?"ランキングをみますか？":"View Leaderboard?";
						d.ok = (lang_ja)?"みる":"View";
						d.cancel = (lang_ja)?"やめる":"Cancel";
						d.listener = new SimpleAlertDialog.Listner(){
							@Override
							public void onEvent(int idx) {
								if( idx==1 ){
									// Passes the stage without send_stage_offset; send_state is
									// set to 1 on either button, only after the user chooses.
									activity.showRanking( send_stage );
									send_state = 1;
								}else{
									send_state = 1;
								}
							}
						};
						d.show(activity.getSupportFragmentManager(),"send_success" );
					}else{
						SimpleAlertDialog d = new SimpleAlertDialog();
						d.title = (lang_ja)?"ワールドランキング":"Leaderboard";
						d.message = (lang_ja)?"通信エラー":"Submit failed";
						d.ok = (lang_ja)?"とじる":"Close";
						d.listener = new SimpleAlertDialog.Listner(){
							@Override
							public void onEvent(int idx) {
								// The failure state is published only when the user closes the
								// error dialog.
								send_state = -1;
							}
						};
						d.show(activity.getSupportFragmentManager(),"send_error" );
					}
				}} );
			}
		};
		task.execute(url); //実行
	}

}
