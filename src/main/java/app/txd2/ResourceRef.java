/*
 * Pairs a resource name with whether it is internal or external; only the name has a getter.
 */
package app.txd2;

public class ResourceRef {
    public enum ResourceKind {
        Internal,
        External
    }

    private ResourceKind kind;
    private String name;

    public ResourceRef(ResourceKind kind, String name)
    {
        this.kind = kind;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
