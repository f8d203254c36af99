// Stand-in for Brigadier's ArgumentBuilder: collects a node's children, command and redirect, then builds the node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    // A nameless node used as a holder, so children of the same name merge as they do in the tree.
    private final RootCommandNode<S> children = new RootCommandNode<>();
    private Command<S> command;
    private CommandNode<S> target;

    protected abstract T getThis();

    // The child is built now: changes made to its builder afterwards are not seen.
    public T then(ArgumentBuilder<S, ?> child) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        children.addChild(child.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T redirect(CommandNode<S> target) {
        if (!children.getChildren().isEmpty()) throw new IllegalStateException("Cannot redirect a node with children");
        this.target = target;
        return getThis();
    }

    protected Command<S> getCommand() {
        return command;
    }

    protected CommandNode<S> getRedirect() {
        return target;
    }

    protected Collection<CommandNode<S>> getChildren() {
        return children.getChildren();
    }

    public abstract CommandNode<S> build();
}
