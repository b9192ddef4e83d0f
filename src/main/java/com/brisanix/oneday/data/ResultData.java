/*
 * Wraps a response whose untyped data field takes whatever JSON sits under the "data" key.
 */
package com.brisanix.oneday.data;

import com.google.gson.annotations.SerializedName;

public class ResultData {
    @SerializedName("data")
    public Object data;

    public ResultData(Object data) {
        this.data = data;
    }
}
