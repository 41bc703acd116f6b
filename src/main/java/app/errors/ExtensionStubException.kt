package app.errors

typealias ExtensionStubException = NotImplementedError
