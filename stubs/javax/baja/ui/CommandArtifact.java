// Stand-in for the host framework: what a command leaves for undo (nothing is undone here).
package javax.baja.ui;

public interface CommandArtifact
{
}
