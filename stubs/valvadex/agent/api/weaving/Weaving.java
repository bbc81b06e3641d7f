// Stand-in for the valvadex agent: marks a class whose methods the agent merges into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
