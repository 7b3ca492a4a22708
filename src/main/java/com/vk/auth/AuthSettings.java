package com.vk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.core.util.AppContextHolder;
import com.vk.dto.account.ExperimentList;
import com.vk.dto.account.experiment.Experiment;
import com.vk.dto.hints.HintList;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.UserProfile;

/**
 * The signed-in session: user id, access token and secret, the user's name and photo, and the
 * session's settings. Kept in the SharedPreferences "pref_account_manager".
 */
public class AuthSettings {

    static final String PREFS = "pref_account_manager";
    static final long DEFAULT_CACHE_LIFETIME = 10 * 60 * 1000;

    private int userId;
    private String accessToken;
    private String secret;
    private String name;
    private String photo;
    private boolean male = true;
    private String login;
    private String password;
    private boolean navigationPromoShown;
    private boolean tester;
    private boolean tokenValidated;
    private boolean musicIntroShown;
    private boolean premium;
    private int intro;
    private boolean menuAppsEnabled;
    private boolean livesEnabled;
    private boolean livesNewBadgeEnabled;
    private boolean moneyTransfersEnabled;
    private boolean vkUiEnabled;
    private boolean vkAppsEnabled;
    private boolean navigationDelegateEnabled;
    private boolean giftsEnabled;
    private boolean vkPay;
    private boolean showCookiePolicy;
    private boolean animationsAccess;
    private boolean musicAllowed;
    private boolean vip;
    private boolean canDownloadMusic;
    private boolean boomEnabled;
    private boolean boomPopupShown;
    private boolean savedTracksEnabled;
    private boolean facebookExportAvailable;
    private boolean twitterExportAvailable;
    private HintList hintList;
    private ExperimentList experiments = new ExperimentList(java.util.Collections.<Experiment>emptyList());
    /** How long (ms) a loaded list stays fresh before a screen loads it again. */
    private long cacheLifetime = DEFAULT_CACHE_LIFETIME;
    private String inviteLink;
    private String twitterKey;
    private String twitterSecret;

    public AuthSettings() {
    }

    /** The stored session; an empty one when nothing is stored or there is no context yet. */
    public static AuthSettings load() {
        AuthSettings s = new AuthSettings();
        SharedPreferences p = prefs();
        if (p == null) return s;
        s.userId = p.getInt("user_id", 0);
        s.accessToken = p.getString("access_token", null);
        s.secret = p.getString("secret", null);
        s.name = p.getString("name", null);
        s.photo = p.getString("photo", null);
        s.male = p.getBoolean("male", true);
        s.login = p.getString("login", null);
        s.password = p.getString("password", null);
        s.navigationPromoShown = p.getBoolean("navigation_promo_shown", false);
        s.tester = p.getBoolean("tester", false);
        s.tokenValidated = p.getBoolean("token_validated", false);
        s.musicIntroShown = p.getBoolean("music_intro_shown", false);
        s.premium = p.getBoolean("premium", false);
        s.intro = p.getInt("intro", 0);
        s.menuAppsEnabled = p.getBoolean("menu_apps_enabled", false);
        s.livesEnabled = p.getBoolean("lives_enabled", false);
        s.livesNewBadgeEnabled = p.getBoolean("lives_new_badge_enabled", false);
        s.moneyTransfersEnabled = p.getBoolean("money_transfers_enabled", false);
        s.vkUiEnabled = p.getBoolean("vk_ui_enabled", false);
        s.vkAppsEnabled = p.getBoolean("vk_apps_enabled", false);
        s.navigationDelegateEnabled = p.getBoolean("navigation_delegate_enabled", false);
        s.giftsEnabled = p.getBoolean("gifts_enabled", false);
        s.vkPay = p.getBoolean("has_vk_pay", false);
        s.showCookiePolicy = p.getBoolean("show_cookie_policy", false);
        s.animationsAccess = p.getBoolean("animations_access", false);
        s.musicAllowed = p.getBoolean("music_allowed", false);
        s.vip = p.getBoolean("vip", false);
        s.canDownloadMusic = p.getBoolean("can_download_music", false);
        s.boomEnabled = p.getBoolean("boom_enabled", false);
        s.boomPopupShown = p.getBoolean("boom_popup_shown", false);
        s.savedTracksEnabled = p.getBoolean("saved_tracks_enabled", false);
        s.facebookExportAvailable = p.getBoolean("facebook_export_available", false);
        s.twitterExportAvailable = p.getBoolean("twitter_export_available", false);
        s.inviteLink = p.getString("invite_link", null);
        s.twitterKey = p.getString("twitter_key", null);
        s.twitterSecret = p.getString("twitter_secret", null);
        s.cacheLifetime = p.getLong("cache_lifetime", DEFAULT_CACHE_LIFETIME);
        String exps = p.getString("experiments", null);
        if (exps != null) {
            try {
                s.experiments = ExperimentList.Companion.fromJsonArray(new JSONObject(exps).optJSONArray("array"), false);
            } catch (JSONException ignored) {
            }
        }
        String hints = p.getString("hint_list", null);
        if (hints != null) {
            try {
                s.hintList = new HintList(new JSONObject(hints));
            } catch (JSONException ignored) {
            }
        }
        return s;
    }

    public AuthSettings save() {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit()
                    .putInt("user_id", userId)
                    .putString("access_token", accessToken)
                    .putString("secret", secret)
                    .putString("name", name)
                    .putString("photo", photo)
                    .putBoolean("male", male)
                    .putString("login", login)
                    .remove("password")
                    .putBoolean("navigation_promo_shown", navigationPromoShown)
                    .putBoolean("tester", tester)
                    .putBoolean("token_validated", tokenValidated)
                    .putBoolean("music_intro_shown", musicIntroShown)
                    .putBoolean("premium", premium)
                    .putInt("intro", intro)
                    .putBoolean("lives_enabled", livesEnabled)
                    .putBoolean("money_transfers_enabled", moneyTransfersEnabled)
                    .putBoolean("vk_apps_enabled", vkAppsEnabled)
                    .putString("hint_list", hintListJson())
                    .apply();
        }
        return this;
    }

    public AuthSettings commit() {
        return save();
    }

    private static SharedPreferences prefs() {
        Context c = AppContextHolder.appContext;
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getUserId() {
        return userId;
    }

    public int getUid() {
        return userId;
    }

    public int getUserIdValue() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSecret() {
        return secret;
    }

    /** The mini-app bridge's names for the token and secret it signs its OAuth calls with. */
    public String getAppId() {
        return accessToken;
    }

    public String getAppSecret() {
        return secret;
    }

    /** The web session cookie's value (remixat, which CookieHelper sets): the access token. */
    public String getCookieValue() {
        return accessToken;
    }

    public String getName() {
        return name;
    }

    /** The link to invite friends with (friends recommendations); null when the account has none. */
    public String getInviteLink() {
        return inviteLink;
    }

    /** The app's Twitter key and secret for the friends import; null when not set. */
    public String getTwitterKey() {
        return twitterKey;
    }

    public String getTwitterSecret() {
        return twitterSecret;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isMale() {
        return male;
    }

    /** A session with a user and a token. */
    public boolean isAuthorized() {
        return userId != 0 && accessToken != null && accessToken.length() > 0;
    }

    public boolean isLoggedIn() {
        return isAuthorized();
    }

    /** The account's intro flags (account info "intro"; bit 1: friends to follow, bit 2: pages to follow). */
    public int getFlags() {
        return intro;
    }

    public int getSuggestionFlags() {
        return intro;
    }

    public boolean isNavigationPromoShown() {
        return navigationPromoShown;
    }

    public boolean isTester() {
        return tester;
    }

    /** Whether the token has been seen working (a call answered with it). */
    public boolean isTokenValidated() {
        return tokenValidated;
    }

    /** The signed-in user as a profile (id, name, photo, sex). */
    public UserProfile getProfile() {
        UserProfile p = new UserProfile();
        p.uid = userId;
        p.fullName = name;
        p.photo = photo;
        p.female = !male;
        p.sex = male ? 2 : 1;
        p.extra = new android.os.Bundle();
        return p;
    }

    public AuthSettings setIntro(int intro) {
        this.intro = intro;
        return this;
    }

    public AuthSettings setLivesEnabled(boolean livesEnabled) {
        this.livesEnabled = livesEnabled;
        return this;
    }

    public AuthSettings setMoneyTransfersEnabled(boolean moneyTransfersEnabled) {
        this.moneyTransfersEnabled = moneyTransfersEnabled;
        return this;
    }

    public AuthSettings setVkAppsEnabled(boolean vkAppsEnabled) {
        this.vkAppsEnabled = vkAppsEnabled;
        return this;
    }

    public boolean isMenuAppsEnabled() {
        return menuAppsEnabled;
    }

    public boolean isLivesEnabled() {
        return livesEnabled;
    }

    public boolean isLivesNewBadgeEnabled() {
        return livesNewBadgeEnabled;
    }

    public boolean isMoneyTransfersEnabled() {
        return moneyTransfersEnabled;
    }

    /** Communities are managed in the web app instead of the admin screens. */
    public boolean isVkUiEnabled() {
        return vkUiEnabled;
    }

    /** A new post may be exported to the user's Facebook or Twitter. */
    public boolean isFacebookExportAvailable() {
        return facebookExportAvailable;
    }

    public boolean isTwitterExportAvailable() {
        return twitterExportAvailable;
    }

    public boolean isVkAppsEnabled() {
        return vkAppsEnabled;
    }

    public boolean isNavigationDelegateEnabled() {
        return navigationDelegateEnabled;
    }

    /** The user may send gifts. */
    public boolean giftsEnabled() {
        return giftsEnabled;
    }

    /** The user has the payment service. */
    public boolean hasVkPay() {
        return vkPay;
    }

    /** The user may put animated stickers on video stories. */
    public boolean hasAnimationsAccess() {
        return animationsAccess;
    }

    /** The about screen shows the cookie policy entry. */
    public boolean shouldShowCookiePolicy() {
        return showCookiePolicy;
    }

    /** Stories: the signed-in user may post them (the camera is offered) and reply to them. */
    public boolean canPostStories() {
        return isAuthorized();
    }

    public boolean canReplyToStories() {
        return isAuthorized();
    }

    /** The camera offers masks to the signed-in user. */
    public boolean isMasksEnabled() {
        return isAuthorized();
    }

    /** The server's experiments this session takes part in (none unless stored). */
    public ExperimentList getExperiments() {
        return experiments;
    }

    public long getCacheLifetime() {
        return cacheLifetime;
    }

    /** The help hints the server still has to show; null when none came. */
    public HintList getHintList() {
        return hintList;
    }

    public AuthSettings setHintList(HintList hintList) {
        this.hintList = hintList;
        return this;
    }

    private String hintListJson() {
        try {
            return hintList == null ? null : hintList.toJson().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The user has the music subscription (no ads in the player). */
    public boolean isMusicAllowed() {
        return musicAllowed;
    }

    public boolean isVip() {
        return vip;
    }

    public boolean canDownloadMusic() {
        return canDownloadMusic;
    }

    /** Tracks and playlists may be saved to the music app. */
    public boolean isBoomEnabled() {
        return boomEnabled;
    }

    /** The music app's promo popup was already shown. */
    public boolean isBoomPopupShown() {
        return boomPopupShown;
    }

    /** The account may keep tracks saved on the device. */
    public boolean isSavedTracksEnabled() {
        return savedTracksEnabled;
    }

    public boolean isPremium() {
        return premium;
    }

    public AuthSettings setMusicIntroShown(boolean shown) {
        this.musicIntroShown = shown;
        return this;
    }

    public AuthSettings setTokenValidated(boolean validated) {
        this.tokenValidated = validated;
        return this;
    }

    public AuthSettings setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public AuthSettings setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public AuthSettings setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public AuthSettings setName(String name) {
        this.name = name;
        return this;
    }

    public AuthSettings setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public AuthSettings setMale(boolean male) {
        this.male = male;
        return this;
    }

    public AuthSettings setLogin(String login) {
        this.login = login;
        return this;
    }

    public AuthSettings setPassword(String password) {
        this.password = password;
        return this;
    }

    public AuthSettings setFlags(int flags) {
        this.intro = flags;
        return this;
    }

    public AuthSettings setSuggestionFlags(int suggestionFlags) {
        this.intro = suggestionFlags;
        return this;
    }

    public AuthSettings setNavigationPromoShown(boolean shown) {
        this.navigationPromoShown = shown;
        return this;
    }

    @Override
    public String toString() {
        return "AuthSettings{userId=" + userId + ", authorized=" + isAuthorized() + "}";
    }
}
