package adapter;

/**
 * Host views shown on request for text input, web and video, plus calls by name.
 */
public interface AdaSupport {
	public boolean invokeFunction(String name, Object obj1, Object obj2);
	public void showInputView(String text, String hint, int type, int maxLength);
	public void hideInputView();
	public void showWebView(String url, String text);
	public void hideWebView();
	public void showVideoView(String url, boolean isRepeat);
	public void hideVideoView();
	public String getViewData();
}
