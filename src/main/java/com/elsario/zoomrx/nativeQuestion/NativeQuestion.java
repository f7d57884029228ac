package com.elsario.zoomrx.nativeQuestion;

/**
 * Hooks the survey screen calls on a native question. Every method has a default, so implementers
 * override only what they need.
 */
public interface NativeQuestion {
    String PHOTO_FILE_EXTENSION = ".jpg";

    /**
     * Native questions should implement this method to return the SGQA of the available question
     * @return SGQA
     */
    default String getSGQA() {
        return null;
    }

    /**
     * This method should be executed when user hits the back button. Native questions can override
     * this method to control back press
     * @return true if the default back press handling should continue or false to cancel back press
     */
    default boolean onBackPressed() {
        return true;
    }

    default void saveAnswer(Integer selectedOption) {

    }

    /**
     * This method will be executed before WebView gets refreshed with a freshly available page
     */
    default void beforeWebViewRefresh() {

    }
}
