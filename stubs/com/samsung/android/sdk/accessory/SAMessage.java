// Stand-in for the Samsung Accessory SDK, which no registry serves: the app only names this type.
package com.samsung.android.sdk.accessory;

public class SAMessage {
}
