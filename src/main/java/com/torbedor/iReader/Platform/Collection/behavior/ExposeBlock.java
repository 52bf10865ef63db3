package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;

/**
 * One block of a page that was shown (exposed): its id, name, type, position and the resources in it.
 */
public class ExposeBlock {
    public String id;
    public String name;
    public String type;
    public String pos;
    public List<Object> res;
}
