package org.prinevik.workflow.model;

/**
 * Stand-in for the host platform's workflow assignment (the host is not on these machines).
 */
public class WorkflowAssignment {

    private final String processId;

    public WorkflowAssignment(String processId) {
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }
}
