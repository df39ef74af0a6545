/* Stand-in for the host platform class kd.sdk.annotation.SdkInternal: marks a class as internal to the SDK. */
package kd.sdk.annotation;

public @interface SdkInternal {
}
