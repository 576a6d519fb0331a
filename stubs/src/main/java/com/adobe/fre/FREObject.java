// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
// An object holds a plain value; the host overrides callMethod for an ActionScript object.
package com.adobe.fre;

public class FREObject {

    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException("Not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    public String getAsString()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Integer.class);
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    public FREObject callMethod(String methodName, FREObject[] methodArgs) throws FRETypeMismatchException,
            FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        // In this stub, every call throws FRENoSuchNameException unless a subclass overrides it.
        // In AIR, callMethod calls the named ActionScript method on the object.
        throw new FRENoSuchNameException(methodName);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
