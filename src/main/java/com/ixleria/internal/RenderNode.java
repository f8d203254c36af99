package com.ixleria.internal;

/**
 * 렌더 트리 노드 인터페이스.
 *
 * <p>각 노드는 자기 자신을 {@link RenderContext} 에 직접 push 한다.
 */
public interface RenderNode {

    /**
     * 자신의 렌더 로직. ctx 를 통해 primitive 를 append + recurse.
     */
    void render(RenderContext ctx);
}
