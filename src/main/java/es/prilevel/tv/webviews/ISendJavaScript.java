/*
 * A single method for handing a JavaScript string to a web view.
 */
package es.prilevel.tv.webviews;

public interface ISendJavaScript {
    void sendJavaScript(final String js);
}
