// Stand-in for the Samsung Accessory SDK, which no registry serves: the stand-in framework is
// always there, so initialising it succeeds.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
