package app.login;

/**
 * Listens to the outcome of a login that LoginManager runs.
 */
public interface LoginListener
{
}
