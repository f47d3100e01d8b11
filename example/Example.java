import it.concept.pin.PinManager;
import it.concept.pin.annotations.Model;
import it.concept.pin.annotations.Transport;

/**
 * Maps a model to its pojo and back. After the build, run: java -cp target/classes example/Example.java
 */
public class Example {

	public static class Person {
		String name;
		int age;
	}

	@Model(Person.class)
	public static class PersonPojo {
		@Transport
		String name;
		@Transport
		int age;
	}

	public static void main(String[] args) throws Exception {
		Person person = new Person();
		person.name = "Ada";
		person.age = 36;

		PersonPojo pojo = (PersonPojo) PinManager.toPojo(PersonPojo.class, person);
		System.out.println("pojo:  " + pojo.name + ", " + pojo.age);

		pojo.age = 37;
		Person model = (Person) PinManager.toModel(pojo);
		System.out.println("model: " + model.name + ", " + model.age);
	}
}
