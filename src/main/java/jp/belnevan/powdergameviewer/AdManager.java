/*
 * Places two AdBanner views (a banner and a rect) in a parent layout and allows only one ad load
 * request at a time among the banner, rect and interstitial. The layout params and fade-in
 * animations are built once in the constructor and reused on every update_banner call.
 * update_banner sets gravity from a packed position code, shows an ad that is not attached to this
 * parent, and hides an attached ad that is turned off, expired or flagged by isDummyAbort.
 * update_request runs on each call but starts a load only when none of the three ads is loading.
 */
package jp.belnevan.powdergameviewer;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// 広告の表示・読み込み管理
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public final class AdManager {
	public FrameLayout.LayoutParams	banner_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	private AlphaAnimation banner_animation;

	public FrameLayout.LayoutParams rect_params;
	private AlphaAnimation rect_animation;

	public AdManager() {
		banner_params.gravity = Gravity.CENTER;
		banner_params.setMargins(0, 0, 0, 0);
		banner_animation = new AlphaAnimation(0.0f, 1.0f);
		banner_animation.setDuration(500);
		banner_animation.setFillAfter(true);

		rect_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rect_params.gravity = Gravity.CENTER;
		rect_params.setMargins(0, 0, 0, 0);
		rect_animation = new AlphaAnimation(0.0f, 1.0f);
		rect_animation.setDuration(500);
		rect_animation.setFillAfter(true);
	}
	// 広告バナーの表示/非表示操作
	public void update_banner(
		ViewGroup parent, AdBanner ad_banner, boolean banner_show, int banner_pos,
		AdBanner ad_rect, boolean rect_show, int rect_pos
	) {
		if(ad_banner != null) {
			// The low nibble of banner_pos gives the vertical placement (0 centre, 1 top, any
			// other value bottom). The next nibble gives the horizontal placement (0 centre, 1
			// left, any other value right). For example, 0x12 gives LEFT|BOTTOM.
			banner_params.gravity = ( (banner_pos&0xf0) == 0x00 ? Gravity.CENTER_HORIZONTAL : (banner_pos&0xf0)==0x10 ? Gravity.LEFT : Gravity.RIGHT )
				| ( (banner_pos&0x0f) == 0x00 ? Gravity.CENTER_VERTICAL : (banner_pos&0x0f)==0x01 ? Gravity.TOP : Gravity.BOTTOM );
			// Bits 8–11 equal to 1 (for example 0x112) pass a null animation, so the banner
			// appears without the fade-in.
			boolean anime_off = (banner_pos&0xF00) == 0x100;
			// An ad attached to this parent is only checked for hiding. A detached ad is only
			// shown, and only when banner_show is true.
			if( ad_banner.getParent() == parent ) {
				if( !banner_show || ad_banner.isExpired() || ad_banner.isDummyAbort() ) {
					ad_banner.hide();
				}
			}else{
				if( banner_show ) {
					ad_banner.show(parent, banner_params, (anime_off ? null : banner_animation), true);
				}
			}
			// The flag is cleared before updateMargin runs, so each request for a margin update is
			// handled once.
			if(ad_banner.update_margin) {
				ad_banner.update_margin = false;
				ad_banner.updateMargin();
			}
		}
		if(ad_rect != null) {
			rect_params.gravity = ( (rect_pos&0xf0) == 0x00 ? Gravity.CENTER_HORIZONTAL : (rect_pos&0xf0)==0x10 ? Gravity.LEFT : Gravity.RIGHT )
				| ( (rect_pos&0x0f) == 0x00 ? Gravity.CENTER_VERTICAL : (rect_pos&0x0f)==0x01 ? Gravity.TOP : Gravity.BOTTOM );
			boolean anime_off = (rect_pos&0xF00) == 0x100;
			if( ad_rect.getParent() == parent ) {
				if( !rect_show || ad_rect.isExpired() || ad_rect.isDummyAbort() ) {
					ad_rect.hide();
				}
			}else{
				if( rect_show ) {
					ad_rect.show(parent, rect_params, (anime_off ? null : rect_animation), true);
				}
			}
			if(ad_rect.update_margin) {
				ad_rect.update_margin = false;
				ad_rect.updateMargin();
			}
		}
	}
	// 広告読み込み要求は一度に1つに抑えて競合させない（要求時刻の古いものを優先）
	public void update_request( AdBanner ad_banner, AdBanner ad_rect, AdInterstitial ad_inter ) {
		boolean banner = ad_banner != null;
		boolean rect = ad_rect != null;
		boolean inter = ad_inter != null;
		// If any of the three ads is still loading, no new request is issued in this call.
		if( (!banner || !ad_banner.isLoading()) && (!rect || !ad_rect.isLoading()) && (!inter || !ad_inter.isLoading()) ) {
			boolean req = false;
			// The banner wins only if no other flagged ad has an earlier req_time. Ties go to the
			// banner, then to the rect over the interstitial. For example, with banner at 5 and
			// rect at 3, the rect is requested. req keeps each call to at most one request.
			if(banner && ad_banner.req_flag() && !req && (!rect || !ad_rect.req_flag() || ad_rect.req_time() >= ad_banner.req_time()) && (!inter || !ad_inter.req_flag() || ad_inter.req_time() >= ad_banner.req_time())) {
				ad_banner.request();
				req = true;
			}
			if(rect && ad_rect.req_flag() && !req && (!inter || !ad_inter.req_flag() || ad_inter.req_time() >= ad_rect.req_time())) {
				ad_rect.request();
				req = true;
			}
			if(inter && ad_inter.req_flag() && !req) {
				ad_inter.request();
			}
		}
	}
}
