// Stand-in for the Microsoft RMS SDK: rights granted to a list of users.
package com.microsoft.rightsmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserRights {
    private final List<String> users;
    private final List<String> rights;

    public UserRights(Collection<String> users, Collection<String> rights) {
        this.users = new ArrayList<String>(users);
        this.rights = new ArrayList<String>(rights);
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getRights() {
        return rights;
    }
}
