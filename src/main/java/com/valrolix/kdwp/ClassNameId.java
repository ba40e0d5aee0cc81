package com.valrolix.kdwp;

public class ClassNameId {
    private String className;
    private int classId;

    // 5-bit mask
    private final static int JAVANAMELENMASK = 0x1f;

    /**
     * Sums each character plus i times nameLenMask, weighted by position i + 1; an empty name
     * keeps id 0, and a hashType other than 1 to 3 keeps the raw sum.
     */
    public ClassNameId(String className, int hashType,int nameLenMask) {
        int classLen;

        this.className = className;
        classId = 0;

        classLen = className.length();
        if (classLen > 0) {
            int nameStart;

            // get class hashCode
            for (int i = classLen - 1 ; i >= 0 ; i--) {
                classId = classId + (className.charAt(i) + i * nameLenMask) * (i + 1);
            }

            switch (hashType) {
                case 1:     // Full 16 bit
                    classId &= 0x0ffff;
                    break;
                case 2:     // Sample1 (class Name)
                    // Low 5 bits hold the name length modulo 32, e.g. length 37 stores 5; the
                    // result is kept to 24 bits.
                    classId <<= 5;
                    classId |= classLen & JAVANAMELENMASK;
                    classId &= 0x0ffffff;
                    break;
                case 3:     // Sample2 (classname is short)
                    classId <<= 5 + 5 + 5;
                    classId |= (className.charAt(classLen - 1)) & JAVANAMELENMASK;
                    // lastIndexOf returns at least -1, so nameStart is never negative; a name
                    // ending in '/' has no character after it and skips this field.
                    nameStart = className.lastIndexOf('/') + 1;
                    if (nameStart >= 0 && nameStart < classLen) 
                        classId |= ((className.charAt(nameStart) & JAVANAMELENMASK) << 5);
                    classId |= ((classLen & JAVANAMELENMASK) << 5 + 5);                      
                    break;

            }
        }
    } // ClassNameId()

    public String getClassName() {
        return className;
    }
    public int getClassId() {
        return classId;
    }

} // class ClassNameId
