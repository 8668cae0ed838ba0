// Stand-in for the Downjoy SDK (not served by any registry): see Downjoy.java.
package com.downjoy;

public interface ResultListener {
    void onResult(Object info);
}
