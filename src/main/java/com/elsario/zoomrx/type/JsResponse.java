/*
 * Nested data holders exchanged with page scripts: alert text, screen transitions, voice, photo
 * and signature question data, and a web service request with its response. Under Jackson's
 * default naming the public field names double as JSON keys, so the upper-case spellings must
 * match the keys exactly. Transition direction and transition type are plain int constants rather
 * than enums.
 */
package com.elsario.zoomrx.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class JsResponse {

    /**
     * Direction values run from 0 to 3 and reuse the same numbers as the transition type constants
     * below, so an int alone does not say which set it came from.
     */
    public static final int TRANSITION_RIGHT_TO_LEFT = 0;
    public static final int TRANSITION_LEFT_TO_RIGHT = 1;
    public static final int TRANSITION_TOP_TO_BOTTOM = 2;
    public static final int TRANSITION_BOTTOM_TO_TOP = 3;

    public static final int TRANSITION_TYPE_NONE = 0;
    public static final int TRANSITION_TYPE_SLIDE = 1;
    public static final int TRANSITION_TYPE_FADE = 2;

    public static class JSAlertMessage {
        public String TITLE;
        public String MESSAGE;
        public String BUTTON0;
        public String BUTTON1;
        public String TAG;
    }

    public static class TransitionData {
        public int enterTransition;
        public int exitTransition;
    }

    public static class LongFreeTextData {
        public String SGQA;
        public String WAVE_ID;
        public String SURVEY_ID;
        public String USER_WAVE_ID;
        public boolean DELETE_VOICE_FILE;
        public boolean DESTROY_RECORDER_OBJECT;
        public boolean UPLOAD_RECORDING;
        public boolean SHOW_MIC_PERMISSION_HELP;
        public boolean IS_PCR;
        public String RECORDING;
        public String PLAY;
    }

    public static class PhotoQuestionData {
        public String SGQA;
        public String SURVEY_ID;
        public boolean DESTROY_PHOTO_OBJECT;
        public boolean DELETE_PHOTO;
        public String TAKE_PHOTO;
    }

    public static class SignatureQuestionData {
        public String SGQA;
        public String WAVE_ID;
        public String SURVEY_ID;
        public String USER_WAVE_ID;
        public boolean TAKE_SIGNATURE;
        public boolean DESTROY_PHOTO_OBJECT;
        public boolean DELETE_PHOTO;
        /**
         * The field and its nested type share the name METADATA, and Java tells them apart by
         * context.
         */
        public METADATA METADATA;

        public static class METADATA {
            public String date;
            public String name;
        }

    }

    /**
     * Jackson skips REQUEST_PAYLOAD and ON_SUCCESS when reading and writing, so after mapping
     * these two fields keep whatever value was set on the object directly, null by default.
     */
    @JsonIgnoreProperties({"REQUEST_PAYLOAD","ON_SUCCESS"})
    public static class WebServiceRequest {
        public String REQUEST_ID;
        public String REQUEST_METHOD;
        public String URL;
        public String REQUEST_PAYLOAD; // This parameter is ignored by JSON mapping.
        public PLEASE_WAIT_DATA PLEASE_WAIT_INDICATOR;
        public boolean SEND_LATER_IF_OFFLINE;
        public boolean AUTHENTICATION;
        public String ON_SUCCESS; // This parameter is ignored by JSON mapping.

        public static class PLEASE_WAIT_DATA {
            public boolean STATUS;
            public String MESSAGE;
        }

    }

    /**
     * Local and server error text are kept in separate fields, next to the numeric code and a
     * success flag.
     */
    public static class WebServiceResponse {
        public String REQUEST_ID;
        public String REQUEST_URL;
        public int RESPONSE_CODE;
        public boolean SUCCESS;
        public String LOCAL_ERROR_MSG;
        public String SERVER_ERROR_MSG;
        public String RESPONSE;
    }

}
