/*
 * Holds a fixed list containing the single scope user_friends.
 */
package app.login.scope;

import java.util.Arrays;
import java.util.List;

public class LoginScopes
{
    private static final List scopes = Arrays.asList(
            "user_friends"
    );
}
