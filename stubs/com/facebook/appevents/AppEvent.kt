// Stand-in for com.facebook.appevents.AppEvent (Facebook SDK, served only as an AAR): only the event name this project reads.
package com.facebook.appevents

class AppEvent(val name: String)
