/*
 * Request whose body is the given list of configuration properties, addressed to
 * api/project/{pid}/settings with the project's id filled into the pid segment.
 */
package com.dalvevia.scanner.api.settings;

import com.dalvevia.scanner.api.AbstractRequestWithBody;
import com.dalvevia.scanner.api.project.Project;

import java.util.List;

/**
 * Request to update a project's settings.
 */
public class UpdateProjectSettingsRequest extends AbstractRequestWithBody<List<ConfigurationProperty>> {

    public UpdateProjectSettingsRequest(Project project, List<ConfigurationProperty> properties) {
        super("api/project/{pid}/settings", properties);
        setSegment("pid", project.getId().toString());
    }
}
