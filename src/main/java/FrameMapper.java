/**
 * Keeps one Unit in a one-entry table and turns a Unit's frame, typeIndex and gender into two
 * public outputs, frameIndex and tileIndex. setComponent writes one of the three Unit fields, and
 * updateFrame reads all three back, so new outputs appear only after the fields are set and
 * updateFrame is called. Both methods take a descriptor. When it is negative, indexOf resolves it
 * by matching the component's runtime class against the table, and only descriptor 0 leads to any
 * work. createState builds a separate Unit for id 0. frameIndex and tileIndex are instance fields
 * shared by every call, so they hold whatever the last mapped combination produced.
 */
public class FrameMapper {

    /**
     * One-entry table that indexOf compares classes against. Only index 0 is ever read, so 0 is
     * the only descriptor a lookup can return.
     */
    private Object[] slots = new Object[1];
    /**
     * Callers read this directly after updateFrame. setComponent never writes it.
     */
    public int frameIndex;
    /**
     * Every assignment in updateFrame writes this field together with frameIndex. The two values
     * therefore always come from the same mapped combination.
     */
    public int tileIndex;

    public FrameMapper() {
        // Fills the only slot so that indexOf has a class to compare against. If slots[0] were
        // left null, indexOf would throw NullPointerException on its getClass call.
        slots[0] = new Unit();
    }

    /**
     * Returns a new Unit for id 0, separate from the one held in slots. Every other id, negative
     * ones included, falls out of the switch and yields null.
     */
    public Object createState(int id) {
        switch (id) {
            case 0:
                return new Unit();
        }
        return null;

    }

    /**
     * Returns 0 when state has exactly the same runtime class as the Unit in slots, and -1
     * otherwise. Classes are compared with ==, so a subclass of Unit gives -1, and a null state
     * throws NullPointerException.
     */
    public int indexOf(Object state) {

        for (int i = 0; i < 1; ++i) {
            if (slots[i].getClass() == state.getClass()) {
                return i;
            }
        }
        // -1 is the only failure value. Both setComponent and updateFrame pass it to a switch with
        // no case for it, so nothing is written.
        return -1;
    }

    /**
     * Writes newValue into one Unit field chosen by effect: 0 sets frame, 1 sets typeIndex, 2 sets
     * gender. Any other effect or descriptor does nothing. No range check is made, so values
     * that updateFrame has no mapping for can be stored.
     */
    public void setComponent(int descriptor, Object component, int effect, int newValue) {
        // A negative descriptor is replaced by the slot found for the component's class. A
        // component that is not exactly a Unit resolves to -1 and leaves the method with no write.
        if (descriptor < 0) {
            descriptor = indexOf(component);
        }
        // An explicit descriptor of 0 skips the class check. If the component is not a Unit and
        // effect is 0, 1 or 2, the cast then throws ClassCastException.
        switch (descriptor) {

            case 0:
        // Example: setComponent(-1, unit, 1, 1) resolves descriptor 0 and sets typeIndex to 1. If
        // gender is 0, a following updateFrame gives frameIndex 2.
        switch (effect) {
            case 0:
                ((Unit)component).frame = newValue; break;
            case 1:
                ((Unit)component).typeIndex = newValue; break;
            case 2:
                ((Unit)component).gender = newValue; break;
                }
                break;
            }
        }

    // Maps the unit's frame, type and gender to frame and tile indices.
    public void updateFrame(int descriptor, Object component) {
        // frameIndex becomes typeIndex * 2 + gender, e.g. typeIndex 1 with gender 1 gives 3.
        // tileIndex follows frame, which is mapped only from 0 to 14, while typeIndex and
        // gender are mapped only for 0 and 1. For any value outside those ranges neither field
        // is written, and both keep whatever they held before, 0 initially.
        if (descriptor < 0) {
            // Uses the same class-based lookup as setComponent. A component that is not exactly a
            // Unit gives -1, and the method returns with both outputs untouched.
            descriptor = indexOf(component);
        }
        // Only descriptor 0 is mapped. With an explicit 0 and a non-Unit component, the first cast
        // throws ClassCastException before any field is written.
        switch (descriptor) {
            case 0:
                // The outer cases are frame values. Each one nests typeIndex, then gender.
                switch (((Unit)component).frame) {
                // At frame 0, typeIndex 0 and typeIndex 1 both give tileIndex 0, so here the tile
                // does not depend on the type.
                case 0:
                    switch (((Unit)component).typeIndex) {
                    case 0:
                        switch (((Unit)component).gender) {
                        case 0:
                            frameIndex = 0;
                            tileIndex = 0;
                            break;
                        case 1:
                            frameIndex = 1;
                            tileIndex = 0;
                            break;
                        default:
                            break;
                    }
                        break;
                    case 1:
                        switch (((Unit)component).gender) {
                            case 0:
                                frameIndex = 2;
                                tileIndex = 0;
                                break;
                            case 1:
                                frameIndex = 3;
                                tileIndex = 0;
                                break;
                            default:
                                break;
                            }
                            break;
                            }
                                break;
                                // Frame 1 is the last frame where typeIndex 1 keeps the tile equal
                                // to the frame. Both type values give tileIndex 1.
                                case 1:
                                    switch (((Unit)component).typeIndex) {
                                            case 0:
                                                    switch (((Unit)component).gender) {
                                                        case 0:
                        frameIndex = 0;
                        tileIndex = 1;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 1;
                        break;
                    default:
                        break;
                }
                break;
            // Example: frame 1, typeIndex 1 and gender 1 give frameIndex 3 and tileIndex 1.
            case 1:
                switch (((Unit)component).gender) {
                case 0:
                    frameIndex = 2;
                    tileIndex = 1;
                    break;
                case 1:
                    frameIndex = 3;
                    tileIndex = 1;
                    break;
                default:
                    break;
            }
            break;
        }
        break;
    // From frame 2 on, typeIndex 0 gives a tileIndex equal to the frame, while typeIndex 1 gives
    // one below it. Example: frame 2, typeIndex 1 and gender 0 give frameIndex 2 and tileIndex 1.
    case 2:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 2;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 2;
                        break;
                    default:
                        break;
                }
                break;
            // This branch repeats tileIndex 1 from frame 1, so for typeIndex 1, frames 1 and 2
            // share a tile.
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 1;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 1;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Example for frame 3: typeIndex 0 with gender 1 gives frameIndex 1 and tileIndex 3, and
    // typeIndex 1 with gender 1 gives frameIndex 3 and tileIndex 2.
    case 3:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 3;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 2;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 2;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    case 4:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 4;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 3;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 3;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Frame 5 gives tileIndex 5 for typeIndex 0 and tileIndex 4 for typeIndex 1. The gap of one
    // between the two types holds for every frame from 2 to 14.
    case 5:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 5;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 4;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 4;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Example for frame 6: typeIndex 1 with gender 0 gives frameIndex 2 and tileIndex 5.
    case 6:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 6;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 5;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 5;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    case 7:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 7;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 7;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 6;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 6;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Frame 8 gives tileIndex 8 for typeIndex 0 and 7 for typeIndex 1. A typeIndex of 2 matches
    // neither inner case here, so no field is written.
    case 8:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 8;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 8;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 7;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 7;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Example for frame 9: typeIndex 0 with gender 0 gives frameIndex 0 and tileIndex 9.
    case 9:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 9;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 8;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 8;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    case 10:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 10;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 9;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 9;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    case 11:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 11;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 11;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 10;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 10;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Example for frame 12: typeIndex 1 with gender 1 gives frameIndex 3 and tileIndex 11.
    case 12:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 12;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 12;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 11;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 11;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    case 13:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 13;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 13;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 12;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 12;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
    // Frame 14 is the highest mapped frame. It gives tileIndex 14 for typeIndex 0 and 13 for
    // typeIndex 1, so tile 14 is reached only by typeIndex 0, and tiles 0 to 14 are reachable
    // overall.
    case 14:
        switch (((Unit)component).typeIndex) {
            case 0:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 0;
                        tileIndex = 14;
                        break;
                    case 1:
                        frameIndex = 1;
                        tileIndex = 14;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (((Unit)component).gender) {
                    case 0:
                        frameIndex = 2;
                        tileIndex = 13;
                        break;
                    case 1:
                        frameIndex = 3;
                        tileIndex = 13;
                        break;
                    default:
                        break;
                }
                break;
        }
        break;
}                            break;
                        // Any descriptor other than 0 ends here, including -1 from a failed
                        // lookup.
                        default:
                            break;
                    }
        }
    }
