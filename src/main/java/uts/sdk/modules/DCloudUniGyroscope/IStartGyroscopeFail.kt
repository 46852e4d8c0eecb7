/*
 * Marker type for the error handed to startGyroscope's fail callback.
 */
package uts.sdk.modules.DCloudUniGyroscope

interface IStartGyroscopeFail : IGyroscopeError
