package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;

/**
 * A tree node holding a user object, its parent and its children. Kryo writes a node with its
 * user object and its whole subtree, and rebuilds the parent links on reading.
 */
public class TreeNode implements KryoSerializable {

    private Object userObject;

    private boolean allowsChildren = true;

    private TreeNode parent;

    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(Object userObject) {
        this.userObject = userObject;
    }

    public TreeNode(Object userObject, boolean allowsChildren) {
        this.userObject = userObject;
        this.allowsChildren = allowsChildren;
    }

    public Object getUserObject() {
        return userObject;
    }

    public TreeNode getParentNode() {
        return parent;
    }

    /**
     * Makes the node the last child of this one, taking it from its former parent.
     */
    public void add(TreeNode child) {
        if (child.parent != null) {
            child.parent.children.remove(child);
        }
        child.parent = this;
        children.add(child);
    }

    public TreeNode getChildAt(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Enumeration<TreeNode> children() {
        return Collections.enumeration(children);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * The number of nodes above this one: 0 for the root.
     */
    public int getLevel() {
        int level = 0;
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    /**
     * The distance from this node to its farthest leaf: 0 for a leaf.
     */
    public int getDepth() {
        int depth = 0;
        for (TreeNode child : children) {
            depth = Math.max(depth, child.getDepth() + 1);
        }
        return depth;
    }

    /**
     * A copy of this node with the same user object, without parent or children.
     */
    public Object cloneNode() {
        return new TreeNode(userObject, allowsChildren);
    }

    public Enumeration<TreeNode> breadthFirstEnumeration() {
        List<TreeNode> order = new ArrayList<>();
        Deque<TreeNode> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            order.add(node);
            queue.addAll(node.children);
        }
        return Collections.enumeration(order);
    }

    @Override
    public void write(Kryo kryo, Output output) {
        kryo.writeClassAndObject(output, userObject);
        output.writeBoolean(allowsChildren);
        output.writeInt(children.size(), true);
        for (TreeNode child : children) {
            kryo.writeObject(output, child);
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        userObject = kryo.readClassAndObject(input);
        allowsChildren = input.readBoolean();
        int count = input.readInt(true);
        children = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            TreeNode child = kryo.readObject(input, TreeNode.class);
            child.parent = this;
            children.add(child);
        }
    }
}
