/*
 * Function-only annotation listing the exception classes given as a vararg of KClass.
 */
package org.raldelio.mpp.mobile.serverlib

import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Target
import kotlin.reflect.KClass

@Target(AnnotationTarget.FUNCTION)
annotation class NativeThrows(vararg val exceptionClasses: KClass<out Throwable>)
