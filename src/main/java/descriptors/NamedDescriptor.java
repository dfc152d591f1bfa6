package descriptors;

public interface NamedDescriptor extends Declaration, Element {
    public String getName();
}
