/*
 * Marker type for the error handed to stopGyroscope's fail callback.
 */
package uts.sdk.modules.DCloudUniGyroscope

interface IStopGyroscopeFail : IGyroscopeError
