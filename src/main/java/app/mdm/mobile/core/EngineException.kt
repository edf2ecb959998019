package app.mdm.mobile.core

/** An engine failure with a readable message. */
class EngineException(message: String) : Exception(message)
