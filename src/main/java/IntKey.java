/**
 * Int hash key compared by value; changing the public value breaks table lookups.
 */
final class IntKey {
    public int value;

    public IntKey(int v){
        this.value=v;
    }

    public final boolean equals(Object o)
    {
        return  o instanceof IntKey && ((IntKey)o).value==this.value;
    }

    public final int hashCode(){
        return this.value;
    }
}
