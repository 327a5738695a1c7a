/*
 * A process-wide singleton that records the shop type, the app settings, the package name and the
 * activity and receiver classes. Code elsewhere starts screens by asking it for a class rather
 * than naming one. Each getter returns null until its setter has run, so the registration must
 * happen before any screen or notification asks for a class.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

/**
 * What the launch screen registers about this app: its shop type, settings and screen classes.
 */
public class AppManager {

	/**
	 * Shop platforms the app can be set up for; appType stays null until setAppType is called.
	 */
	public enum AppType {
		CAFE24, NEW_CAFE24, GODOMALL, NEW_GODOMALL, NHN_NEW_GODOMALL, WHOIS, BIZHOST, ETC
	}

	public static class AppSettings {
		public String solutionName;
		public String appId;
		public boolean enabled;
		public boolean testMode;
	}

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static final AppManager instance = new AppManager();

	private AppType appType;
	/**
	 * Starts as an empty AppSettings rather than null, so getSettings().solutionName can be read
	 * before setSettings runs; it is then null.
	 */
	private AppSettings settings = new AppSettings();
	private String packageName;

	/**
	 * Every class field below is set only through its setter; nothing here checks that a class is
	 * an Activity or a receiver.
	 */
	private Class<?> mainActivityClass;
	private Class<?> introActivityClass;
	private Class<?> pushHistoryActivityClass;
	private Class<?> commonWebViewClass;
	private Class<?> popupActivityClass;
	private Class<?> popupWebViewClass;
	private Class<?> notificationReceiverClass;
	private Class<?> resizeBacodeClass;
	private Class<?> shareActivityClass;
	private Class<?> openSourceActivityClass;

	public static AppManager getInstance() {
		return instance;
	}

	public AppType getAppType() {
		return appType;
	}

	public void setAppType(AppType appType) {
		this.appType = appType;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public void setSettings(AppSettings settings) {
		this.settings = settings;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Class<?> getMainActivityClass() {
		return mainActivityClass;
	}

	public void setMainActivityClass(Class<?> cls) {
		mainActivityClass = cls;
	}

	public Class<?> getIntroActivity() {
		return introActivityClass;
	}

	public void setIntroActivityClass(Class<?> cls) {
		introActivityClass = cls;
	}

	/** the push history screen */
	public Class<?> getPushActivity() {
		return pushHistoryActivityClass;
	}

	public void setPushHistoryActivityClass(Class<?> cls) {
		pushHistoryActivityClass = cls;
	}

	/** the app's page screen, which shows share pages */
	public Class<?> getWebActivity() {
		return commonWebViewClass;
	}

	/** the app's page screen, which shows the zip-code search */
	public Class<?> getZipCodeActivity() {
		return commonWebViewClass;
	}

	/**
	 * Both getWebActivity and getZipCodeActivity return this one class, so setting it changes the
	 * target of both.
	 */
	public void setCommonWebViewClass(Class<?> cls) {
		commonWebViewClass = cls;
	}

	public void setPopupActivityClass(Class<?> cls) {
		popupActivityClass = cls;
	}

	public void setPopupWebViewClass(Class<?> cls) {
		popupWebViewClass = cls;
	}

	public Class<?> getNotificationReceiverClass() {
		return notificationReceiverClass;
	}

	public void setNotificationReceiverClass(Class<?> cls) {
		notificationReceiverClass = cls;
	}

	public void setResizeBacodeClass(Class<?> cls) {
		resizeBacodeClass = cls;
	}

	public void setShareActivityClass(Class<?> cls) {
		shareActivityClass = cls;
	}

	public void setOpenSourceActivityClass(Class<?> cls) {
		openSourceActivityClass = cls;
	}
}
