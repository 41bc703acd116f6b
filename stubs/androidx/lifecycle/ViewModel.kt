// Stand-in for androidx.lifecycle.ViewModel (lifecycle-viewmodel, served only as an AAR): only what this project names.
package androidx.lifecycle

abstract class ViewModel
