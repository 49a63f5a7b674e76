// Stand-in for ShareSDK (not served by any registry; a share service is not rebuilt here):
// only the members the app names, so that its share code compiles and runs.
package cn.sharesdk.framework;

public class Platform {
}
