// Stand-in for the Audience Network SDK, which is not served here: an ad of any format.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
