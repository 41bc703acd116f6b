package analytics.backend

//----------------
//| B A S E   A C T I O N
//----------------

internal sealed class BaseAction
