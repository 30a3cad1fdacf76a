/*
 * Lists the groups from api/groups and looks one up by name. find calls groups on every lookup, so
 * each search sends a fresh request and scans the result in order.
 */
package com.dalvevia.scanner.api.group;

import com.google.common.collect.ImmutableList;
import com.google.gson.reflect.TypeToken;
import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.http.HttpConnector;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;

import okhttp3.Request;
import okhttp3.Response;

public class GroupService extends AbstractRestService {

    public GroupService(HttpConnector connector) {
        super(connector);
    }
    
    public Optional<Group> find(String groupName) {
        List<Group> groups = groups();
        for (Group group: groups) {
            // Exact, case-sensitive match; if several groups share a name, the first in the
            // returned order wins.
            if (group.getName().equals(groupName)) {
                return Optional.of(group);
            }
        }
        return Optional.empty();
    }
    
    public List<Group> groups() {
        Request request = get(new GetAllGroupsRequest()).build();
        try (Response response = connector.call(request)) {      
            if (response.isSuccessful()) {
                // An anonymous TypeToken subclass captures the generic List<Group> type, which a
                // plain class literal cannot express.
                Type type = new TypeToken<List<Group>>() {}.getType();
                return body(response, type);
            }  
        }
        // A failed status gives an empty immutable list, so find then returns empty.
        return ImmutableList.of();
    }
}
