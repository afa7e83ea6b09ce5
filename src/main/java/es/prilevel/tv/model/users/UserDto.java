package es.prilevel.tv.model.users;

/**
 * A server user, as ApiClient.getUser returns it. No caller reads its members yet.
 */
public class UserDto {
}
