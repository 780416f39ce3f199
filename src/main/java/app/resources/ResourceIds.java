/*
 * Holds one static, non-final integer resource identifier that any class can reassign.
 */
package app.resources;

public abstract class ResourceIds
{
    public static int abc_vector_test = 0x7f08004e;
}
