/*
 * Stand-ins for the uni-app runtime's UTSError, UTSObject and JsonNotNull, as the modules use them.
 */
package io.dcloud.uts

open class UTSError(message: String) : Throwable(message)

open class UTSObject

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull
