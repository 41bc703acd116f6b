package analytics.backend

//----------------
//| B A S E   A C T I O N
//----------------

sealed class BaseAction
