package com.jalderel.kompasviewer;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the assembly tree. counter is the node's number in the tree; counter - 1 is the
 * component index used by native code. layout is the node's row in the tree panel.
 */
public class Tree {
    private String data_;
    private int counter_;
    private Tree parent_;
    private List<Tree> children_ = new ArrayList<Tree>();
    private LinearLayout layout_ = null;

    public boolean collapsed = false;
    public boolean visible = true;

    public Tree(String data, int counter, Tree parent) {
        data_ = data;
        counter_ = counter;
        parent_ = parent;
    }

    public void AddChild(Tree child) {
        children_.add(child);
    }

    public List<Tree> GetChildren() {
        return children_;
    }

    public Tree GetParent() {
        return parent_;
    }

    public int GetCounter() {
        return counter_;
    }

    public String GetData() {
        return data_;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean getCollapsed() {
        return collapsed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setLayout(LinearLayout layout) {
        layout_ = layout;
    }

    public LinearLayout getLayout() {
        return layout_;
    }
}
