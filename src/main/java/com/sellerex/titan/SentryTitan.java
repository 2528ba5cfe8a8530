/*
 * Turns game reports into Sentry breadcrumbs and warning-level captured messages through the
 * static Sentry API.
 */
package com.sellerex.titan;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

/**
 * The game's reports to Sentry. Without an initialised Sentry these do nothing.
 */
public class SentryTitan {

    /**
     * Maps the game's level onto Sentry's; WARNING is its only value.
     */
    public enum Level {
        WARNING(SentryLevel.WARNING);

        private final SentryLevel sentryLevel;

        Level(SentryLevel sentryLevel) {
            this.sentryLevel = sentryLevel;
        }
    }

    public static void addBreadcrumb(String message, String category, Level level) {
        Breadcrumb breadcrumb = new Breadcrumb(message);
        breadcrumb.setCategory(category);
        // A null level throws NullPointerException here.
        breadcrumb.setLevel(level.sentryLevel);
        Sentry.addBreadcrumb(breadcrumb);
    }

    public static void addWarningEvent(String message) {
        Sentry.captureMessage(message, SentryLevel.WARNING);
    }
}
