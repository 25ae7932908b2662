// Stand-in for the attribution SDK's request holder, of which only the result callback is used.
package com.appsflyer;

import java.util.Map;

public final class p {
    public interface a {
        void ˎ(Map<String, String> map);

        void ˋ(String error);
    }
}
