package uts.sdk.modules.qmgsPremiereCeremonyNative

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** Recording metadata returned by the native module. */
open class SavedCeremonyRecording (
  @JsonNotNull open var savedFilePath: String,
  @JsonNotNull open var durationMs: Number,
  @JsonNotNull open var sizeBytes: Number,
  @JsonNotNull open var fileExtension: String,
  @JsonNotNull open var mimeType: String
) : UTSObject()
