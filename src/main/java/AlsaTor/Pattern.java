/*
 * Holds one pair of double vectors, inputs and outputs, sized per instance or from static defaults
 * set through SetSize, with indexed getters and setters and a size-checked Copy.
 */
package AlsaTor;

class Pattern {
    
    static int default_in_size=0;
    static int default_out_size=0;
    
    double in_set[];
    double out_set[];
    
    int in_size, out_size, id;
    
    Pattern (int in, int out) {
        in_size=in;
        out_size=out;
        in_set = new double[in_size];
        out_set = new double[out_size];
    }
    
    /**
     * Reads the static defaults at construction, so SetSize must come first; without it both
     * arrays have length zero, and later SetSize calls leave existing patterns unchanged.
     */
    Pattern () {
        in_size=this.default_in_size;
        out_size=this.default_out_size;
        in_set = new double[in_size];
        out_set = new double[out_size];
    }
    
    static void SetSize (int in, int out) {
        Pattern.default_in_size=in;
        Pattern.default_out_size=out;
    }
    
    double In (int id) {
        return in_set[id];
    }
    
    double Out (int id) {
        return out_set[id];
    }
    
    void Set_In (int id, double value) {
        in_set[id]=value;
    }
    
    void Set_Out (int id, double value) {
        out_set[id]=value;
    }
    
    int In_Size () {
        return in_size;
    }
    
    int Out_Size () {
        return out_size;
    }
    
    int Get_ID () {
        return id;
    }
    
    /**
     * Each side is copied only when lengths match: copying a 3-input, 2-output pattern into a
     * 3-input, 4-output one copies inputs and keeps outputs; id is not copied.
     */
    void Copy (Pattern orig) {
        int i;
        if (orig.In_Size() == in_size) {
            for (i=0;i<in_size;i++) {
                in_set[i]=orig.In(i);
            }
        }
        if (orig.Out_Size() == out_size) {
            for (i=0;i<out_size;i++) {
                out_set[i]=orig.Out(i);
            }
        }
    }
    
}
