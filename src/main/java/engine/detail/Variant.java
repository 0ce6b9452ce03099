/*
 * Holds one dynamically typed script value as a type code, an int used for booleans, numbers and
 * array scope ids, and a reference used for strings, objects, arrays and referenced values.
 * Operators arrive as int codes. applyUnary and applyBinary change this value in place, usually
 * turning comparisons into booleans, and throw EngineException code 3 on unsupported pairs. Arrays
 * are ObjectLists of Variants whose string members resolve through a MemberIndex chosen by the
 * scope id. Copies made by assign share the reference, so arrays and objects stay aliased.
 */
package engine.detail;

import common.BufferUtil;
import common.ObjectList;
import engine.EngineException;

/*
 * Type codes: 0 null, 1 boolean, 2 number, 3 string, 4 object, 5 array, 6 reference.
 * Operator codes are the ones listed in operatorSymbol.
 */
public final class Variant  {
    private int type;
    /**
     * Boolean as 0 or 1, number value, array scope id (-1 when unbound), or 0 for strings and
     * objects.
     */
    private int scalar;
    private Object ref;
    public Variant(){
    }

    public Variant(boolean value){
        setBoolean(value);
    }

    public Variant(int value){
        setNumber(value);
    }

    public Variant(String value){
        setString(value);
    }

    public Variant(ObjectList values){
        setArrayList(values);
    }

    public Variant(Variant other){
        assign(other);
    }

    public void applyUnary(int op)
    {
        // '!' flips a boolean and turns null into true; unary minus negates a number; every other
        // pairing throws.
        if(op==10 && type==1) {
            scalar = scalar!=0 ? 0:1;
        }
        else if(op==10 && type==0){
            type=1;
            scalar=1;
        }
        else if(op==15 && type==2){
            scalar=-scalar;
        }
        else{
            throw new EngineException(3,"Invalid operation "+ operatorSymbol(op));
        }
    }

    public void applyBinary(Variant other,int op)
    {
        // When both are booleans only || and && are handled here; other operators fall through to
        // the general rules below.
        if(type==1 && other.type==1){
            switch(op){
            case 8:
                scalar = scalar!=0 || other.scalar!=0 ? 1:0;
                return;
            case 9:
                scalar = scalar!=0 && other.scalar!=0 ? 1:0;
                return;
            }
        }
        // Integer arithmetic: 7/2 gives 3, division or modulo by zero throws ArithmeticException,
        // and Java uses only the low five bits of a shift count.
        if(type==2 && other.type==2){
            switch(op){
            case 11: scalar+=other.scalar; return;
            case 12: scalar-=other.scalar; return;
            case 13: scalar*=other.scalar; return;
            case 14: scalar/=other.scalar; return;
            case 16: scalar%=other.scalar; return;

            // Comparisons replace the number with a boolean result.
            case 6: type=1; scalar = scalar>=other.scalar ? 1:0; return;
            case 2: type=1; scalar = scalar>other.scalar ? 1:0; return;
            case 5: type=1; scalar = scalar<=other.scalar ? 1:0; return;
            case 3: type=1; scalar = scalar<other.scalar ? 1:0; return;

            case 17: scalar|=other.scalar; return;
            case 18: scalar&=other.scalar; return;
            case 19: scalar<<=other.scalar; return;
            case 20: scalar>>=other.scalar; return;
            }
        }

        // Equality works for any pair: different types are unequal, two nulls are equal, and
        // strings and other references use equals, so 1 == "1" is false.
        if(op==4 || op==7){
            boolean ret = false;
            if(type==other.type){
                switch(type){
                case 0: ret = true;break;
                case 1:
                case 2: ret = scalar==other.scalar;break;
                default: ret = ref.equals(other.ref);
                }
            }

            if(op==7) ret = !ret;
            type=1;
            scalar = ret?1:0;
            return;
        }

        // A null left side makes comparisons and && false, while arithmetic and || take the right
        // value, so null + 5 gives 5.
        if(type==0){
            switch(op){
            case 6:
            case 2:
            case 5:
            case 3:
            case 9:
                setBoolean(false);
                return;

            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 8:
                assign(other);
                return;
            }

        }

        // A null right side makes comparisons and && false and leaves the left value unchanged for
        // any other operator, so 5 + null stays 5.
        if(other.type==0){
            switch(op){
            case 6:
            case 2:
            case 5:
            case 3:
            case 9:
                setBoolean(false); return;
            }
            return;
        }

        // Any remaining + joins the two string forms: "a" + 3 gives "a3" and true + 3 gives
        // "true3". Null was handled above, so "jsnull" never appears here.
        if(op==11){
            setString(toString()+ other.toString());
            return;
        }

        // Mismatches such as a boolean && a number reach this throw.
        throw new EngineException(3,"Invalid operation: "+ typeName() +" "+ operatorSymbol(op) +" "+ other.typeName());
    }

    public void assign(Variant other)
    {
        // The reference is shared, not cloned; a null argument becomes the null value.
        if(other != null) {
            type   = other.type;
            scalar= other.scalar;
            ref = other.ref;
        }
        else{
            setNull();
        }
    }

    // The set overloads pick the setter by the argument's static type.
    public void set(boolean value) { setBoolean(value); }
    public void set(String value) { setString(value); }
    public void set(ObjectList value) { setArrayList(value); }
    public void set(Variant value) { assign(value); }
    public void set(Object value) { setObject(value); }

    public void setBoolean(boolean value)
    {
        // The reference is dropped only when the type changes.
        if(type != 1){
            type = 1;
            ref = null;
        }

        scalar = value ? 1:0;
    }

    public boolean asCondition()
    {
        // Null counts as false, and any other non-boolean throws code 2, unlike isTrue, which
        // returns false.
        if(type==1) {
            return scalar!=0;
        }
        if(type==0){
            return false;
        }

        throw new EngineException(2,"Condition not boolean");
    }

    public boolean isTrue(){
        return type==1 ? scalar!=0:false;
    }

    public void setNumber(int value)
    {
        if(type != 2){
            type = 2;
            ref = null;
        }

        scalar = value;
    }

    public int getNumber()
    {
        return scalar;
    }

    public void setString(String value)
    {
        if(value==null) {
            setNull();
            return;
        }

        if(type != 3){
            type = 3;
            scalar = 0;
        }

        ref = value;
    }

    public String getString()
    {
        return (String)ref;
    }

    public void setObject(Object value)
    {
        if(value==null) {
            setNull();
            return;
        }

        if(type != 4){
            type = 4;
            scalar = 0;
        }

        ref = value;
    }

    public Object getObject()
    {
        return ref;
    }

    public void setArray(int scopeId){
        // An existing array keeps its list; only the scope id that lookup uses for member names is
        // rebound.
        if(type != 5){
            type = 5;
            ref = new ObjectList();
        }

        scalar=scopeId;
    }
    
    public void setIndexed(Variant index,Variant value){
    	// Non-arrays become an empty unbound array.
    	if(type != 5){
            type = 5;
            scalar=-1;
            ref = new ObjectList();
        }

    	ObjectList array=(ObjectList)ref;
    	// Pads with null values until index is valid: size 2 and index 4 add three elements for a
    	// size of 5, while an index already in range adds nothing. The element is then overwritten
    	// in place, so holders of it see the new value.
    	for(int n=index.scalar -array.size();n-- >=0;){
    		array.add(new Variant());
    	}
    	((Variant)array.get(index.scalar)).assign(value);
    }

    /**
     * String keys are resolved to positions through the MemberIndex at scopes[scalar]; number keys
     * are used directly. A negative position or one past the end gives null.
     */
    public Variant lookup(Variant key,ObjectList scopes){
        if(type != 5){
            return null;
        }

        int index;
        ObjectList array=(ObjectList)ref;
        if(key.type==3){
            // An unbound array (scope -1) cannot resolve member names.
            if(scalar<0) throw new EngineException(4,"No yet bind struct :"+ key.getString());
            index = ((MemberIndex)scopes.get(scalar)).indexOf((String)key.ref);
        }
        else{
            index = key.scalar;
        }
        
        if(index<0||index>=array.size()){
        	return null;
        }
        
        return (Variant)array.get(index);
    }
    
    public Variant insertIndexed(Variant index,Variant value)
	{
		if(type != 5){
            type = 5;
            scalar=-1;
            ref = new ObjectList();
        }

        ((ObjectList)ref).insert(index.scalar, new Variant(value));
        // The list holds a shallow copy, and the caller's own argument is returned.
        return value;
	}
    
    public Variant append(Variant value)
	{
		if(type != 5){
            type = 5;
            scalar=-1;
            ref = new ObjectList();
        }

        ((ObjectList)ref).add(new Variant(value));
        // Same as insertIndexed: a shallow copy is stored and the argument is returned.
        return value;
	}

    public Variant removeIndexed(Variant index)
    {
        if(type==5){
            ObjectList array = (ObjectList)ref;
            // Returns the removed element, or null when this is not an array.
            return (Variant)array.removeAt(index.scalar);
        }

        return null;
    }
    
    public void setArrayList(ObjectList value)
	{
		if(value==null) {
			setNull();
			return;
		}
		
		// The given list is stored as is, and an existing array keeps its scope id.
		if(type != 5){
			type = 5;
			scalar = -1;
	    }
	
	    ref = value;
	}
	
	public ObjectList getArrayList()
	{
		// Calling this on any non-array discards the old value and leaves an empty unbound array.
		if(type != 5){
			type = 5;
			ref = new ObjectList();
	        scalar=-1;
	    }
	
	    return (ObjectList)ref;
	}

    public void setReference(Variant variant)
    {
        if(type != 6){
            type = 6;
            scalar = 0;
        }
        // A reference to a reference collapses to its target, so chains stay one level deep and
        // deref needs only one step.
        if(variant.type==6){
            variant=(Variant)variant.ref;
        }

        // Referring to itself, directly or through that collapse, is rejected with code 4.
        if(variant==this){
            throw new EngineException(4,"Self refer error");
        }
        ref = variant;
    }

    public Variant deref()
    {
        return type==6 ? (Variant)ref : this;
    }

    public int size()
    {
        switch(type){
        case 3 : return ((String)ref).length();
        case 5 : return ((ObjectList)ref).size();
        // Numbers report BufferUtil.numberLength of their value; other types report 0.
        case 2: return BufferUtil.numberLength(scalar);
        }

        return 0;
    }

    public int getType()
    {
        return type;
    }

    public String typeName() {
        String name;
        switch(type){
        case 0: name = "null"; break;
        case 1: name = "boolean"; break;
        case 2 : name = "number"; break;
        case 3 : name = "string"; break;
        case 5 : name = "arrays"; break;
        case 6 : name = "refers"; break;
        // Type 4 and any unknown code are both named "object".
        default: name = "object";
        }
        return name;
    }

    public void setNull()
    {
        type    = 0;
        scalar = 0;
        ref = null;
    }

    public boolean equals(Object obj)
    {
        if ( this == obj ) return true;
        if ( !(obj instanceof Variant) ) return false;

        Variant other = (Variant)obj;
        // Mirrors the == rule of applyBinary, and hashCode matches it; true and 1 share a hash but
        // stay unequal.
        if(type != other.type) return false;

        switch(type){
        case 0:
            return true;

        case 1:
        case 2:
            return scalar==other.scalar;

        default:
            return ref.equals(other.ref);
        }
    }

    public int hashCode() {
        switch(type){
        case 0: return 0;

        case 1:
        case 2:
            return scalar;
        default:
            return ref.hashCode();
        }

    }

    public String toString() {
        switch(type){
        case 0: return "jsnull";
        case 1: return scalar==0 ? "false":"true";
        case 2 : return String.valueOf(scalar);
        case 5 : return formatArray();
        }

        // Strings, objects and references print through ref.toString.
        return ref.toString();
    }

    private String formatArray()
    {
        StringBuffer buf = new StringBuffer();
        buf.append('[');

        ObjectList array = (ObjectList)ref;
        int n=0,end=array.size();
        while(n<end){
            // Elements print unquoted and comma-separated, as in [1,true,a].
            buf.append(array.get(n).toString());
            if(n<end-1) buf.append(',');
            ++n;
        }
        buf.append(']');

        return buf.toString();
    }

    /**
     * Used only for error messages; binary and unary minus share "-".
     */
    private static String operatorSymbol(int op){
        String txt;
        switch(op){
        case 11: txt = "+";break;
        case 12:
        case 15: txt = "-";break;
        case 13: txt = "*";break;
        case 14: txt = "/";break;
        case 16: txt = "%";break;
        case 2: txt = ">";break;
        case 3: txt = "<";break;
        case 4: txt = "==";break;
        case 7: txt = "!=";break;
        case 6: txt = ">=";break;
        case 5: txt = "<=";break;
        case 9: txt = "&&";break;
        case 8: txt = "||";break;
        case 10: txt = "!";break;
        case 18: txt = "&";break;
        case 17: txt = "|";break;
        case 19: txt = "<<";break;
        case 20: txt = ">>";break;
        default: txt = "unknow";
        }

        return txt;
    }

}
