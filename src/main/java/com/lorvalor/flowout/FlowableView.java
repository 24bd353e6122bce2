package com.lorvalor.flowout;

/**
 * FlowableViews are clients of flow obstructions. They respond
 * to when obstructions happen (say, an image floats in their text) and also
 * when the obstruction has gone out of scope and should be cleared.
 */
public interface FlowableView {
    /**
     * An obstruction's/image's location has been computed and should be set.
     *
     * @param right          Image at right or left?
     * @param indentance     The width of the indentance
     * @param linesToIndent  The number of lines you should indent for.
     */
    void setFlowObstruction(int right, int indentance, int linesToIndent);

    /**
     * Clear out any obstruction hints that we previously set.
     */
    void clearFlowObstruction();
}
