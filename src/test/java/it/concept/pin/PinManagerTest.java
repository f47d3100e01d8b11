/*
 * Tests for PinManager, using nested fixture classes and one test method per feature: field and
 * setter copying, nested models and collections, subclass choice through @Map, adapters and a
 * shared context, interface models backed by proxies, proxy adapters, instance creation and error
 * wrapping. Each test builds its own objects, so no state is shared between tests. Most tests
 * convert one way and then back, checking every value after each step.
 */
package it.concept.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.concept.pin.annotations.CollectionMap;
import it.concept.pin.annotations.Map;
import it.concept.pin.annotations.MapItem;
import it.concept.pin.annotations.Model;
import it.concept.pin.annotations.Parameters;
import it.concept.pin.annotations.ProxyAdapter;
import it.concept.pin.annotations.ToModelAdapter;
import it.concept.pin.annotations.ToPojoAdapter;
import it.concept.pin.annotations.Transport;
import it.concept.pin.exceptions.PinException;
import it.concept.pin.exceptions.SetterMethodIsNotVoid;
import it.concept.pin.exceptions.WrongNumberOfParametersInSetterMethod;
import it.concept.pin.proxy.AbstractProxyAdapter;
import it.concept.pin.transport.AbstractToModelTransportHandler;
import it.concept.pin.transport.AbstractToPojoTransportHandler;

import java.lang.annotation.AnnotationFormatError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class PinManagerTest {

	/**
	 * The id field sits on this superclass, so OrderPojo.id checks that inherited model fields are
	 * reached.
	 */
	public static class BaseModel {
		protected String id;
	}

	public static class ItemModel {
		String label;
		Object tag;
	}

	public static class OrderModel extends BaseModel {
		String name;
		ItemModel main;
		List<ItemModel> items;
		List<String> tags;
		/**
		 * Kept private behind an int getter and setter. The pojo side uses Integer and annotates
		 * its setter, so conversion must cross between the primitive and the boxed type.
		 */
		private int count;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	@Model(ItemModel.class)
	public static class ItemPojo {
		@Transport
		String label;
		Object tag;
	}

	@Model(OrderModel.class)
	public static class OrderPojo {
		@Transport
		String id;
		@Transport
		String name;
		@Transport
		ItemPojo main;
		@Transport(ItemPojo.class)
		@CollectionMap(pojo = LinkedList.class, model = ArrayList.class)
		List<Object> items;
		@Transport
		List<String> tags;
		private Integer count;

		public Integer getCount() {
			return count;
		}

		/**
		 * Transport is declared on the setter rather than the field. NoGetterPojo below shows that
		 * a setter without a matching getter fails with NoSuchMethodException.
		 */
		@Transport
		public void setCount(Integer count) {
			this.count = count;
		}
	}

	private static ItemModel itemModel(String label) {
		ItemModel item = new ItemModel();
		item.label = label;
		return item;
	}

	private static ItemPojo itemPojo(String label) {
		ItemPojo item = new ItemPojo();
		item.label = label;
		return item;
	}

	@Test
	public void toPojoCopiesFieldsSettersNestedModelsAndCollections() throws Exception {
		OrderModel model = new OrderModel();
		model.id = "o-1";
		model.name = "order";
		model.setCount(3);
		model.main = itemModel("main");
		model.items = new ArrayList<ItemModel>(Arrays.asList(itemModel("a"), itemModel("b")));
		model.tags = Arrays.asList("fixed");

		OrderPojo pojo = (OrderPojo) PinManager.toPojo(OrderPojo.class, model);

		assertEquals("o-1", pojo.id);
		assertEquals("order", pojo.name);
		assertEquals(Integer.valueOf(3), pojo.getCount());
		assertEquals("main", pojo.main.label);
		assertTrue(pojo.items instanceof LinkedList);
		assertEquals("b", ((ItemPojo) pojo.items.get(1)).label);
		assertSame(model.tags, pojo.tags);
		// A null model converts to null instead of throwing.
		assertNull(PinManager.toPojo(OrderPojo.class, null));
	}

	@Test
	public void toModelFillsConcreteModelIncludingPrimitiveSetter() throws Exception {
		OrderPojo pojo = new OrderPojo();
		pojo.id = "o-2";
		pojo.name = "back";
		pojo.setCount(7);
		pojo.main = itemPojo("main");
		pojo.items = new LinkedList<Object>(Arrays.asList(itemPojo("a"), itemPojo("b")));
		pojo.tags = Arrays.asList("fixed");

		OrderModel model = (OrderModel) PinManager.toModel(pojo);

		assertEquals("o-2", model.id);
		assertEquals("back", model.name);
		// The Integer 7 from the pojo has to reach the model's setCount(int).
		assertEquals(7, model.getCount());
		assertEquals("main", model.main.label);
		assertTrue(model.items instanceof ArrayList);
		assertEquals("b", model.items.get(1).label);
		assertEquals(Arrays.asList("fixed"), model.tags);
	}

	public static class AnimalModel {
		String name;
	}

	public static class DogModel extends AnimalModel {
		String breed;
	}

	@Model(AnimalModel.class)
	@Map(@MapItem(model = DogModel.class, pojo = DogPojo.class))
	public static class AnimalPojo {
		@Transport
		String name;
	}

	@Model(AnimalModel.class)
	@Map(@MapItem(pojo = DogPojo.class, model = DogModel.class))
	public static class DogPojo extends AnimalPojo {
		@Transport
		String breed;
	}

	@Test
	public void mapPicksTheListedSubclassBothWays() throws Exception {
		DogModel dog = new DogModel();
		dog.name = "Rex";
		dog.breed = "collie";

		DogPojo pojo = (DogPojo) PinManager.toPojo(AnimalPojo.class, dog);
		assertEquals("Rex", pojo.name);
		assertEquals("collie", pojo.breed);

		DogModel back = (DogModel) PinManager.toModel(pojo);
		assertEquals("Rex", back.name);
		assertEquals("collie", back.breed);
	}

	@Model(ItemModel.class)
	@ToPojoAdapter(ToPojoTagger.class)
	@ToModelAdapter(ToModelTagger.class)
	public static class AdaptedPojo extends ItemPojo {
	}

	/**
	 * The context passed to PinManager arrives through this constructor. The pojo handed to toPojo
	 * already holds the copied label, so "x" becomes "x!", and the returned object replaces the
	 * result.
	 */
	public static class ToPojoTagger extends AbstractToPojoTransportHandler<AdaptedPojo, ItemModel> {
		public ToPojoTagger(Context context) {
			super(context);
		}

		@Override
		public AdaptedPojo toPojo(AdaptedPojo pojo, ItemModel model) {
			AdaptedPojo result = new AdaptedPojo();
			result.label = pojo.label + "!";
			result.tag = getContext();
			return result;
		}
	}

	/**
	 * The model handed in already carries the pojo's label "x!", so the returned model holds
	 * "x!?".
	 */
	public static class ToModelTagger extends AbstractToModelTransportHandler<AdaptedPojo, ItemModel> {
		public ToModelTagger(Context context) {
			super(context);
		}

		@Override
		public ItemModel toModel(AdaptedPojo pojo, ItemModel model) {
			ItemModel result = itemModel(model.label + "?");
			result.tag = getContext();
			return result;
		}
	}

	@Test
	public void adaptersGetTheContextAndReplaceTheResult() throws Exception {
		// An empty anonymous Context, compared only by identity in the assertions.
		Context context = new Context() {
		};

		AdaptedPojo pojo = (AdaptedPojo) PinManager.toPojo(AdaptedPojo.class, itemModel("x"), context);
		assertEquals("x!", pojo.label);
		assertSame(context, pojo.tag);

		ItemModel model = (ItemModel) PinManager.toModel(pojo, context);
		assertEquals("x!?", model.label);
		assertSame(context, model.tag);
	}

	public interface Catalog {
		String getTitle();

		ItemModel getMain();

		List<ItemModel> getItems();

		List<ItemModel> getFixed();

		String describe(ItemModel item);

		String numbered(String text, int number);
	}

	/**
	 * Catalog is an interface, so toModel returns a proxy that calls this live pojo. Setting title
	 * after the conversion is still seen by getTitle.
	 */
	@Model(Catalog.class)
	public static class CatalogPojo {
		public String title;

		public String getTitle() {
			return title;
		}

		public ItemPojo getMain() {
			return itemPojo("main");
		}

		@CollectionMap(model = LinkedList.class)
		public List<ItemPojo> getItems() {
			return new ArrayList<ItemPojo>(Arrays.asList(itemPojo("a"), itemPojo("b")));
		}

		public List<ItemPojo> getFixed() {
			return Arrays.asList(itemPojo("c"));
		}

		/**
		 * The proxy receives an ItemModel, and this annotation maps it to the ItemPojo parameter.
		 * So describe(itemModel("x")) gives "later:x".
		 */
		@Parameters(ItemModel.class)
		public String describe(ItemPojo item) {
			return title + ":" + item.label;
		}

		/**
		 * With a null text, string concatenation gives "null2", which shows that null arguments
		 * pass through unchanged.
		 */
		public String numbered(String text, int number) {
			return text + number;
		}
	}

	@Test
	public void interfaceModelIsAProxyOverTheLivePojo() throws Exception {
		CatalogPojo pojo = new CatalogPojo();
		Catalog catalog = (Catalog) PinManager.toModel(pojo);
		pojo.title = "later";

		assertEquals("later", catalog.getTitle());
		assertEquals("main", catalog.getMain().label);
		assertTrue(catalog.getItems() instanceof LinkedList);
		assertEquals("b", catalog.getItems().get(1).label);
		assertEquals("later:x", catalog.describe(itemModel("x")));
		assertEquals("c", catalog.getFixed().get(0).label);
		assertEquals("x2", catalog.numbered("x", 2));
		assertEquals("null2", catalog.numbered(null, 2));
	}

	public interface Greeter {
		String getName();

		String greet();

		String shout();
	}

	@Model(Greeter.class)
	@ProxyAdapter(GreeterAdapter.class)
	public static class GreeterPojo {
		public String getName() {
			return "Ada";
		}

		public String greet() {
			return "pojo";
		}
	}

	public static class GreeterAdapter extends AbstractProxyAdapter<GreeterPojo> {
		public GreeterAdapter(GreeterPojo pojo) {
			super(pojo);
		}

		/**
		 * Reaches the wrapped pojo through getPojo() to build its answer from the pojo's own
		 * getName.
		 */
		public String greet() {
			return "hello " + getPojo().getName();
		}
	}

	@Test
	public void proxyAdapterAnswersFirstThenThePojo() throws Exception {
		Greeter greeter = (Greeter) PinManager.toModel(new GreeterPojo());

		assertEquals("hello Ada", greeter.greet());
		assertEquals("Ada", greeter.getName());
	}

	public static class Hidden {
		/**
		 * The constructor is private, so newInstance must reach a constructor that is not
		 * accessible.
		 */
		private Hidden() {
		}
	}

	@Test
	public void newInstanceUsesPrivateNoArgConstructor() throws Exception {
		assertTrue(PinManager.newInstance(Hidden.class) instanceof Hidden);
		// A null class yields null.
		assertNull(PinManager.newInstance(null));
	}

	public static class NotModel {
	}

	@Model(ItemModel.class)
	public static class MissingFieldPojo {
		@Transport
		String colour;
	}

	@Model(ItemModel.class)
	public static class NonVoidSetterPojo {
		@Transport
		public String setLabel(String label) {
			return label;
		}
	}

	@Model(ItemModel.class)
	public static class TwoParameterSetterPojo {
		@Transport
		public void setLabel(String label, String other) {
		}
	}

	@Model(ItemModel.class)
	public static class NoGetterPojo {
		@Transport
		public void setLabel(String label) {
		}
	}

	@Test
	public void errorPaths() throws Exception {
		final ItemModel model = itemModel("x");
		// A class without @Model is rejected with AnnotationFormatError in both directions.
		assertThrows(AnnotationFormatError.class, () -> PinManager.toPojo(NotModel.class, model));
		assertThrows(AnnotationFormatError.class, () -> PinManager.toModel(new NotModel()));
		// ItemModel has no colour field, so the NoSuchFieldException comes back wrapped in
		// PinException.
		assertTrue(assertThrows(PinException.class, () -> PinManager.toPojo(MissingFieldPojo.class, model)).getCause() instanceof NoSuchFieldException);
		// A setter with a return type is rejected with SetterMethodIsNotVoid, wrapped in
		// PinException.
		assertTrue(assertThrows(PinException.class, () -> PinManager.toPojo(NonVoidSetterPojo.class, model)).getCause() instanceof SetterMethodIsNotVoid);
		// A setter taking two parameters is rejected with WrongNumberOfParametersInSetterMethod,
		// wrapped in PinException.
		assertTrue(assertThrows(PinException.class, () -> PinManager.toPojo(TwoParameterSetterPojo.class, model)).getCause() instanceof WrongNumberOfParametersInSetterMethod);
		assertTrue(assertThrows(PinException.class, () -> PinManager.toPojo(NoGetterPojo.class, model)).getCause() instanceof NoSuchMethodException);
		Greeter greeter = (Greeter) PinManager.toModel(new GreeterPojo());
		assertTrue(assertThrows(RuntimeException.class, () -> greeter.shout()).getCause() instanceof NoSuchMethodException);
	}
}
