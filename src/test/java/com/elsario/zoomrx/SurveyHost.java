/*
 * Sets up each survey test with a launched app, a loaded dashboard and user 101 signed in through
 * SAVE_LOGIN_CREDENTIALS. openSurvey asks the dashboard to load survey 12, wave 3, and then plays
 * the survey WebView's load by hand. The survey fragment first sits behind the dashboard and moves
 * to fragmentStack[0] only after the page reports PAGE_LOADED. surveyFolder and survey() rely on
 * that state, so call them only after openSurvey.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A signed-in dashboard that opens survey 12, as the survey tests start. */
public abstract class SurveyHost extends AppHost {
    protected MainActivity activity;
    protected WebView dashboard;

    @Before
    public void signedInDashboard() {
        activity = launch();
        dashboard = dashboardLoaded();
        send(dashboard, "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"EMAIL\":\"ana@example.com\",\"PASSWORD\":\"secret\",\"USER_ID\":\"101\",\"TOKEN\":\"tok-101\"}}");
    }

    /** Opens survey 12 from the dashboard and plays the page's load; returns the survey's WebView. */
    protected WebView openSurvey(String action) {
        send(dashboard, "{\"KEY\":\"LOAD_MODULE\",\"DATA\":{\"NAME\":\"SURVEY\",\"SURVEY_ID\":\"12\",\"WAVE_ID\":\"3\",\"ACTION\":\"" + action + "\"}}");
        // The new fragment first appears at index 1, behind the dashboard.
        waitFor("the survey fragment", () -> activity.fragmentStack[1] instanceof SurveyFragment);
        // Runs the services the load request started, before the survey WebView is read.
        runStartedServices();
        WebView survey = page(1);
        // The WebView engine's part: the page starts and finishes loading.
        shadowOf(survey).getWebViewClient().onPageStarted(survey, shadowOf(survey).getLastLoadedUrl(), null);
        shadowOf(survey).getWebViewClient().onPageFinished(survey, shadowOf(survey).getLastLoadedUrl());
        // The page's PAGE_LOADED message is what brings the survey in front, as the wait below
        // checks.
        send(survey, "{\"PAGE_LOADED\":true}");
        waitFor("the survey in front", () -> activity.fragmentStack[0] instanceof SurveyFragment);
        return survey;
    }

    protected File surveyFolder() {
        // The folder name joins survey id 12 and user id 101.
        return new File(activity.appContainer.getFileHandler().hybridDirPath, "survey_12_101");
    }

    protected SurveyFragment survey() {
        return (SurveyFragment) activity.fragmentStack[0];
    }
}
