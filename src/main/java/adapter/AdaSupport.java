/*
 * Host hooks for calling a named function, showing or hiding text input, web and video views, and
 * reading view data.
 */
package adapter;

public interface AdaSupport {
	public boolean invokeFunction(String name, Object arguments, Object result);
	public void showInputView(String text, String hint, int type, int maxLength);
	public void hideInputView();
	public void showWebView(String url, String title);
	public void hideWebView();
	public void showVideoView(String name, boolean exit);
	public void hideVideoView();
	public String getViewData();
}
