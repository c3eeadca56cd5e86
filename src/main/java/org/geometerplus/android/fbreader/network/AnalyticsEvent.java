/*
 * Lists the analytics event kinds. AnalyticsTracker sends an event's name() as the EventType
 * extra, so renaming a constant changes what receivers see.
 */
package org.geometerplus.android.fbreader.network;

public enum AnalyticsEvent {
    /*0*/Start,
    /*1*/Stop,
    /*2*/ReadDemo,
    /*3*/ReadIssue,
    /*4*/Buy,
    /*5*/BrowseCatalog,
    /*6*/OpenIssueArchive,
    /*7*/SetBookmark,
    /*8*/OpenBookmark,
    /*9*/PutToSelected,
    /*10*/OpenFromSelected,
    /*11*/Registration,
    /*12*/SearchCatalogue,
    /*13*/SearchContent
}
