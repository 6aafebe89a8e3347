package authmodel

class CreateUserResult(val user: AuthSession?)
